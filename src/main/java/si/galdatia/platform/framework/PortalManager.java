package si.galdatia.platform.framework;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * <p>Description: Razred pridobi, uredi in posreduje oglase zaslonu</p>
 * <p>Razred tudi pomaga developerju izvajati preproste tako register uporabnika,
 * kot prijave uporabnika.</p>
 */
public final class PortalManager implements ClickHandler {

     private static Displayable currentScreen;
     private static MIDlet midlet;
     private static Vector ads;
     private static Vector adsData;
     private static int adIndex = 0;

     public static RecordStore recordStore;
     private static boolean finished = false;
     public static String recordStoreName = "userData";

     public static int adX = 0, adY = 0;

     /**
      * Izracuna polozaj oglasa in odpre RecordStore z uporabniskimi podatki.
      * Ce RecordStore se ne obstaja, ga ustvari iz lastnosti JAD datoteke.
      */

     public PortalManager(MIDlet md, Displayable s) {
         ads = new Vector();
         adIndex = 0;
         finished = false;
         midlet = md;
         // polozaj oglasa je 10% visine zaslona od spodnjega in desnega roba
         class AdCanvas extends Canvas {
             public int adY = 0;
             public int adX = 0;{
                 setFullScreenMode(false);
                 adY = getHeight()-(int)(getHeight()*0.10);
                 adX = getWidth()-(int) (getHeight()*0.10);
             }
             public void paint(Graphics g) {
             }
         }
         AdCanvas adCanvas = new AdCanvas();
         // S tem vemo, kje je oglas
         adX = adCanvas.adX;
         adY = adCanvas.adY;

            try{
                recordStore = RecordStore.openRecordStore(recordStoreName, false);
                recordStore.closeRecordStore();
                setCurrentScreen(s);
                new StartupTask();
            }catch(RecordStoreFullException ex){
                    ex.printStackTrace();
            }catch(RecordStoreNotFoundException ex){
                    System.out.println("RS is not created yet. ");
                    try{
                        recordStore = RecordStore.openRecordStore(recordStoreName,true);
                        System.out.println(" Creating new Record Store... ");
                        String name = midlet.getAppProperty("UserName");
                        byte[] userNameBytes = name.getBytes();
                        recordStore.addRecord(userNameBytes, 0, userNameBytes.length);

                        String hash = midlet.getAppProperty("Hash");
                        byte[] hashBytes = hash.getBytes();
                        recordStore.addRecord(hashBytes, 0, hashBytes.length);

                        String gameId = midlet.getAppProperty("GameID");
                        byte[] gameIdBytes = gameId.getBytes();
                        recordStore.addRecord(gameIdBytes, 0, gameIdBytes.length);

                        recordStore.closeRecordStore();
                        setCurrentScreen(s);
                        new StartupTask();
                    }catch(RecordStoreFullException ex2){
                        ex2.printStackTrace();
                    }catch(RecordStoreNotFoundException ex2){
                        ex2.printStackTrace();
                    }catch(RecordStoreNotOpenException ex2){
                        ex2.printStackTrace();
                    }catch(RecordStoreException ex2){
                        ex2.printStackTrace();
                    }catch(NullPointerException ex2){
                        System.out.println("ERROR : Null pointer exception. ");
                        System.out.println("Can not find 'UserName', 'Hash','GameID' in JAD file !! ");
                        System.out.println("For testing and for non panic runing, we fill RS with test account");
                        System.out.println("Username : test");
                        System.out.println("Hash : 1111");
                        System.out.println("GameID : 0");
                        try{
                            // Records added before the missing property go, so the test account
                            // takes ids 1 to 3.
                            recordStore.closeRecordStore();
                            RecordStore.deleteRecordStore(recordStoreName);
                            recordStore = RecordStore.openRecordStore(recordStoreName, true);
                            String name = "test";
                            byte[] userNameBytes = name.getBytes();
                            recordStore.addRecord(userNameBytes, 0, userNameBytes.length);

                            byte[] hashBytes = "1111".getBytes();
                            recordStore.addRecord(hashBytes, 0, hashBytes.length);

                            byte[] gameIdBytes = "0".getBytes();
                            recordStore.addRecord(gameIdBytes, 0, gameIdBytes.length);

                            recordStore.closeRecordStore();
                            setCurrentScreen(s);
                            new StartupTask();
                        }catch(RecordStoreNotOpenException ex3){
                            System.out.println("ERROR: Can't open Record Store !");
                            ex3.printStackTrace();
                        }catch(RecordStoreFullException ex4){
                            System.out.println("ERROR: Record store is full !");
                            ex4.printStackTrace();
                        }catch(RecordStoreException ex5){
                            ex5.printStackTrace();
                        }
                    }
            }catch(RecordStoreException ex){
                    System.out.println("NISEM NAŠEL RECORD STORE FAJLA : 6");
                    ex.printStackTrace();
            }


    }


    /**
     * Vrne URL (zakodiran z XOR in kodirnikom) ki posreduje podatke
     * o prijavi uporabnika.
     * @param user Uporabnisko ime za oglaševalski portal
     * @param pass Uporabniško geslo za oglaševalski portal
     * @param gameId Se ne uporablja; uporabi se ID igre iz RecordStore.
     * @return String
     */
    public final static String buildLoginUrl(String user, String pass, String gameId) {
            String url = "mode=auth&username="+user+"&password="+pass+
                             "&game="+getGameId()+"&version=1.0";
            String encUrl = XorCodec.xorDecode(url);
            encUrl = new String(org.bouncycastle.util.encoders.Base64.encode(encUrl.getBytes()));
            return "http://www.portal.example/Portal/mobile.htm?y=" +encUrl;
    }


    /**
     * Vrne URL za registracijo novega uporabnika.
     * @param user String
     * @param pass String
     * @param email String
     * @return String
     */
    public final static String buildRegisterUrl(String user, String pass, String email) {
        String url = "mode=register&username="+user+"&password="+pass+
                         "&email="+email;
        String encUrl = XorCodec.xorDecode(url);
        encUrl = new String(org.bouncycastle.util.encoders.Base64.encode(encUrl.getBytes()));

        return "http://www.portal.example/Portal/mobile.htm?y=" +encUrl;

    }


    /**
     * Vrne URL za obisk spletnega mesta ogla.
     * @param adId String
     * @return String
     */
    public final static String buildVisitAdUrl(String adId) {
            String url = "adid="+adId+"&user="+getUserName();
            System.out.println("Get VisitAD url : " +url);
            String encUrl = XorCodec.xorDecode(url);
            encUrl = new String(org.bouncycastle.util.encoders.Base64.encode(encUrl.getBytes()));
            return "http://www.portal.example/Portal/mobile.htm?z=" +encUrl;
    }


    /**
     * Odjemalcu omogoca, da prijatelja povabi k igranju mobilnih iger (tiste
     * trenutne).
     * @param email String
     * @return String
     */
    public final static String buildEmailUrl(String email) {
        String url = "mode=invite&email="+email+"&user="+getUserName();
        System.out.println("Email url : " +url);
        String encUrl = XorCodec.xorDecode(url);
        encUrl = new String(org.bouncycastle.util.encoders.Base64.encode(encUrl.getBytes()));
        return "http://www.portal.example/Portal/mobile.htm?g=" +encUrl;
    }


      /**
        * Nastavi trenutno canvas sliko (screen) za aplikacijo.
        * @param s Displayable
        */
       public final static void setCurrentScreen(Displayable s) {
               currentScreen = s;
       }

      /**
        * Vrne trenutno stanje zaslona, ki je lahko kanvas ali neka druga slika
        * @return Displayable
        */
       public final static Displayable getCurrentScreen() {
               return currentScreen;
       }


      /**
        * Prikaze oglase, ce so na voljo.
        */
       public final static void showAds() {
            if (ads.size() > 0)
            showCurrentAd();
            else System.out.println("You are not connected to server! Can not show advertises !");

       }


      /**
        * Doda podani AdForm v glavni Vektor ponujenih oglasov
        * @param ad AdForm
        */
       public final static void addAd(AdForm ad) {
               ads.addElement(ad);

       }

      /**
        * Vrne oglas z indeksom
        * @param index int
        * @return AdForm
        */
       public final static AdForm getAd(int index) {
         return((AdForm) ads.elementAt(index));
       }


      /**
        * Nalozim oglase v PortalManager vektor iz podatkov, nastavljenih
        * s setAdsData.
        */
       public final static void loadAds() {
          if (adsData != null && adsData.size() > 0)
            for (int i = 0; i < adsData.size(); i += 4) {
              AdForm ad = null;
              if (adsData.elementAt(i + 1) instanceof ImageItem) {
                ImageItem item = (ImageItem) adsData.elementAt(i + 1);
                ad = new AdForm(
                                adsData.elementAt(i).toString(),
                                item, adsData.elementAt(i + 2).toString(), adsData.elementAt(i +
                    3).toString());
              }
              else {
                ad = new AdForm((String) adsData.elementAt(i),
                                (String) adsData.elementAt(i + 1),adsData.elementAt(i +
                                2).toString(),
                                                    adsData.elementAt(i + 3).toString());
              }

              if (adsData.elementAt(i + 3).toString().indexOf("http://") > -1)
                      ad.setUrl(adsData.elementAt(i + 3).toString());
              else
                      ad.setUrl("http://" +adsData.elementAt(i + 3).toString());
              PortalManager.addAd(ad);
            }
     }


     /**
        * Ponudi trenuten oglas v ponujenih oglasih
        */
     public final static void showCurrentAd() {
     // Past the last ad, as when finishAds comes again, the last ad shows; its Next ends.
     PortalManager.showScreen(PortalManager.getAd(Math.min(adIndex, ads.size() - 1)));
         if (adIndex >= ads.size()/2 && !finished) {
           PortalManager.showScreen(PortalManager.getCurrentScreen());
           return;
         }
       adIndex++;
     }

     /**
        * Vrne ta indeks trenutnega oglasa.
        * @return int
        */
     public final static int getAdIndex() {

       return adIndex;
     }

      /**
        * Vrne stevilo dodanih oglasov
        * @return int
        */
       public final static int getAdCount() {
         return ads.size();
       }

     public final static MIDlet getMidlet() {
       return midlet;
     }

     /**
        * V primeru da se proces oglasevanja konca, posreduje boolean argument
        * preko tega razreda
     *
        * @param set boolean
        */
       public final static void setFinished(boolean set) {
         finished = set;
       }


     public final static void setAdsData(Vector list) {
       adsData = list;
     }

      /**
        * Vrne, ali je oglasevanje koncano.
        * @return boolean
        */
       public final static boolean isFinished() {
         return finished;
       }

     //*****Kljicanje zunanjih metod za zapiranje programa in podobno.****//
        /**
         * Zapre aplikacijo
         */
        public final static void exitApp() {
          midlet.notifyDestroyed();
        }

        /**
        * Prikaze nov zaslon.
        * @param s Displayable
        */
       public final static void showScreen(Displayable s) {
              Display.getDisplay(getMidlet()).setCurrent(s);
       }

       /**
         * Vrne trenutni zaslon.
         * @return Displayable
         */
        public final static Displayable getDisplayedScreen() {
          return Display.getDisplay(getMidlet()).getCurrent();
        }

     //******************************KONEC MetodE******************************//

     public final String handleClick(String title) {
      try{
                int index = 0;
                int i = 0;
                String str = "";

                String str2 = title;

                while(str2.indexOf(ConnectionTask.separator) > 0){
                        i++;
                        index = str2.indexOf(ConnectionTask.separator);
                        if(i % 3 == 1){
                            str += "\n";
                        }else{
                            str += str2.substring(0,index) + " ";
                        }
                        str2 = str2.substring(index + 1,str2.length());
                }
      }catch(Exception e){
                e.printStackTrace();
      }

    return null;
    }



    /**
     * Vrne zapis z danim ID iz RecordStore. Najprej je shranjeno ime,
     * nato hash in nazadnje registracijska stevilka igre.
     * @param recordsId int
     * @return String
     */
    public final static String readRecord(int  recordsId){
        String record = null;

        byte[] data = null;

        try{

            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            recordStore.setMode(RecordStore.AUTHMODE_PRIVATE, false);
            data = recordStore.getRecord(recordsId);
            record = new String(data);
            recordStore.closeRecordStore();
        }catch(RecordStoreNotOpenException ex){
                System.out.println("ERROR: Can't open Record Store !");
                ex.printStackTrace();
        }catch(InvalidRecordIDException ex){
                System.out.println("ERROR : Invalid Record ID ");
                ex.printStackTrace();
        }catch(RecordStoreException ex){
                ex.printStackTrace();
        }

        return record;
    }



    /**
     * Vrne uporabniško ime iz RecordStore.
     * @return String
     */
    public final static String getUserName(){

        return readRecord(1);
    }



    /**
     * Vrne hash uporabnika, shranjen v RecordStore.
     * @return String
     */
    public final static String getHash(){

        return readRecord(2);
    }


     /**
      * Pridobi ID igre, ki mora biti registrirana v sistemu
      * @return String
      */
     public final static String getGameId(){

         return readRecord(3);
     }


      public final static void finishAds() {
        setFinished(true);
            showAds();
      }

      /**
         * Vrne zakodiran povzetek (digest) stringa.
         * @param toHash String
         */
        public final static  String hashString(String toHash){

           // hashiraj in dobljen hash vstavi v polje hashingBuffer
           org.bouncycastle.crypto.digests.SHA1Digest digest = new org.bouncycastle.crypto.digests.SHA1Digest();
           byte[] hashByteInput = toHash.getBytes();
           digest.update(hashByteInput, 0, hashByteInput.length);
           byte[] hashingBuffer = new byte[digest.getDigestSize()];

           digest.doFinal(hashingBuffer, 0);

           return new String(org.bouncycastle.util.encoders.Base64.encode(hashingBuffer));
        }

}
