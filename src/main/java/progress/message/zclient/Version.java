/*
 * Holds fixed release, build and broker database version constants, exposes them through static
 * getters, and main prints them to standard output.
 */
package progress.message.zclient;

public final class Version
{
   static final byte SESSION_VER = 32;

   static final short MAJOR_VERSION = 12;

   static final byte MINOR_VERSION = 0;
   static final byte POINT_VERSION = 2;
   static final int PATCH_ID = 0;

   static final int BUILD_NUMBER = 359;
   static final String REVISION_NUMBER = "d4d01e940a3f5b6654abe809bd278f4889d0e04d";

   /**
    * Built from the numeric parts, giving "12.0.2" for major 12, minor 0 and point 2.
    */
   static String RELEASE_NAME = MAJOR_VERSION + "." + MINOR_VERSION + "." + POINT_VERSION; 

   static final int ABS_BROKER_DB_VERSION = 702000;
   static final int REL_BROKER_DB_VERSION = 0;

   public static void main(String[] args)
   {
      System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
      // Minor and point versions print together on one line, here as "0.2".
      System.out.println("MINOR_VERSION=" + MINOR_VERSION + "." + POINT_VERSION);
      System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
      if (!REVISION_NUMBER.equals("00000000-0000-0000-0000-000000000000"))
      {
         System.out.println("REVISION=" + REVISION_NUMBER);
      }
   }

   public static short getMajorVersion()
   {
      return MAJOR_VERSION;
   }

   public static short getMinorVersion()
   {
      // The byte constant widens to short on return.
      return MINOR_VERSION;
   }

   public static short getPointVersion()
   {
      return POINT_VERSION;
   }

   public static int getPatchId()
   {
      return PATCH_ID;
   }

   public static short getBuildNumber()
   {
      // The int constant 359 may be returned as a short because it is a compile-time constant
      // within the short range.
      return BUILD_NUMBER;
   }

   public static String getRevisionNumber()
   {
      return REVISION_NUMBER;
   }

   public static String getReleaseName()
   {
      return RELEASE_NAME;
   }
}
