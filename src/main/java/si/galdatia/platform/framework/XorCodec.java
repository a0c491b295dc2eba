package si.galdatia.platform.framework;

/**
 * Description:
 * Nudi za kodiranje in dekodiranje stringov z XOR kljucem, ki je nastavljen
 * v staticnem polju. Zamenja le znake, ki po XOR ostanejo crke ali stevke.
 *
 */
public final class XorCodec {

    private static int xorKey = 82;

    public static final  String xorDecode(String data) {
        String zwrot = "";
        for (int i = 0; i < data.length(); i++) {
            char a = (char) (data.charAt(i) ^ xorKey);
            if (a >= 48 && a <= 57 || a >= 65 && a <= 90 || a >= 97 && a <= 122)
                zwrot += String.valueOf(a);
            else
                zwrot += "" + String.valueOf(data.charAt(i));
        }
     return zwrot;
    }
}
