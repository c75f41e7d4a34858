/*
 * Removes five fixed ten-character strings from image data text.
 */
package co.za.fenvinor.zardc.wisdk.imagehelper;

public class PhotoDataHelper {
    private static String header1 = "020406080a";
    private static String header2 = "04080c1014";
    private static String header3 = "0810182028";
    private static String header4 = "1020304050";
    private static String header5 = "2040600020";

    public static  String stripHeaders(String imageData)
    {
        // Removals run in sequence. Each replace removes every occurrence of its string in the
        // result of the one before.
        String res =imageData.replace(header1,"").replace(header2,"").replace(header3,"").replace(header4,"").replace(header5,"");
        return res;
    }
}
