/**
 * Regulatory communication module.
 */
module regulatory.comm {
   exports com.raltafen.sante.comm;
   requires com.fazecast.jSerialComm;
   requires org.apache.logging.log4j;
   requires org.apache.commons.io;
   requires java.desktop;
   requires org.apache.commons.lang3;
   requires org.apache.commons.collections4;

   // Grants JUnit reflective access to the package, including its non-public members.
   opens com.raltafen.sante.comm to org.junit.platform.commons;
}
