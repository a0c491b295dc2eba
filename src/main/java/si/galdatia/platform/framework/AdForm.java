/*
 * Builds one ad screen and routes its commands. PortalManager's loadAds creates these forms, sets
 * their URLs and adds them to the ad list. The Next command asks PortalManager to show the next
 * ad; once the list is used up and advertising is marked finished, it builds an exit-only end
 * screen whose items route back into this form's item-command handler. The Visit command passes a
 * visit URL for this ad's id to ConnectionTask. Item commands and handleClick open addresses with
 * platformRequest and exit the MIDlet when the device requires it.
 */
package si.galdatia.platform.framework;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * AdForm je Form, ki deluje kot oglas. Poleg tega je
 * vmesnik za celotno ospredje oglasov
 *
 */
public final class AdForm extends Form
                            implements CommandListener, ItemCommandListener,
                                                                ClickHandler {

    private Command nextCommand = new Command("Next ", Command.CANCEL, 0);
    private Command visitCommand = new Command("Visit ", Command.OK, 1);
    /**
     * Same label and type as visitCommand but a separate object; commandAction(Command, Item)
     * compares by identity, so this is what tells the WAP item apart from the web item.
     */
    private Command wapCommand = new Command("Visit ", Command.OK, 1);
    /**
     * Set by setUrl, and replaced by the portal's web address when Next builds the end screen.
     */
    private String url;
    private String wapUrl = "http://wap.portal.example";
    private String adId;

    public AdForm() {
        super("Advertise");
    }


    /**
     * Konstruktor iz objektov
     * @param adId String
     * @param image ImageItem
     * @param adTitle String
     * @param adUrl String
     */
    public AdForm(String adId,ImageItem image, String adTitle, String adUrl) {
        super("Advertise");
        this.adId = adId;
        append(image);
        append(adTitle);
        try{
                StringItem visitItem = new StringItem("Visit sponsor : ", adUrl);
                visitItem.setLayout(StringItem.LAYOUT_LEFT);
                append(visitItem);
        }catch(Exception ex){
                ex.printStackTrace();
        }

        setCommandListener(this);
        addCommand(nextCommand);
        addCommand(visitCommand);
    }


    /**
     * Konstruktor iz stringov
     * @param adId String
     * @param image String
     * @param adTitle String
     * @param adUrl String
     */
    public AdForm(String adId, String image, String adTitle, String adUrl) {
        super("Advertise");
        // Ids longer than seven characters keep only the part after the seventh, so a
        // ten-character id keeps its last three; shorter ids are kept whole.
        this.adId = adId.length() > 7 ? adId.substring(7) : adId;
        System.out.println("ADVERTISE ID !!! :  " +adId);
        append("image : " +image + "\n");
        append(adTitle);
        try{
                StringItem visitItem = new StringItem("Visit sponsor : ", adUrl);
                visitItem.setLayout(StringItem.LAYOUT_LEFT);
                append(visitItem);
        }catch(Exception ex){
                ex.printStackTrace();
        }

        setCommandListener(this);
        addCommand(nextCommand);
        addCommand(visitCommand);

    }


    /**
     * Nastavi url spletne strani oglasa
     * @param urlString String
     */
    public final void setUrl(String urlString) {
        url = urlString;
        // Branches on whether the last character is an ASCII letter (A to Z or a to z). If it is,
        // the string is kept when it starts with h or H, else its first character is dropped:
        // 'xhost' becomes 'host'. If not, the last two characters are dropped as well: 'host12'
        // becomes 'host'. An empty string makes charAt throw.
        if (
                ((urlString.charAt(urlString.length() - 1) > 64 &&
                urlString.charAt(urlString.length() - 1) < 91) ||
                (urlString.charAt(urlString.length() - 1) > 96 &&
                urlString.charAt(urlString.length() - 1) < 123))
        ) {
                if (urlString.charAt(0) == 'h' ||
                    urlString.charAt(0) == 'H') url = urlString;
                else
                    url = urlString.substring(1);
        }
        else {
                if (urlString.charAt(0) == 'h' ||
                    urlString.charAt(0) == 'H')
                    url = urlString.substring(0,
                            urlString.length() - 2);
                else {
                    url = urlString.substring(1,
                            urlString.length() - 2);
                }
        }
    }

    public final String getAdId() {
        return adId;
    }


    /**
     * Vrne URL spletne strani oglasa
     * @return String
     */
    public final String getUrl() {
        return url;
    }



    /**
     * Poslusalec ukazov. V primeru Next prikaze naslednji oglas.
     * Ce je vecji index vseh oglasov se prikaze koncni ekran
     * V primeru Visit Sponsor odpre stran sponsorja.
     * @param c Command
     * @param s Displayable
     */
    public final void commandAction(Command c, Displayable s) {
		if (c == nextCommand) {
	 		// showCurrentAd shows the ad at the current index and advances it. While advertising
	 		// is not finished, once the index reaches half the list it switches back to the game
	 		// screen without advancing.
	 		if (PortalManager.getAdIndex() < PortalManager.getAdCount()) {
                PortalManager.showCurrentAd();
			}
	 		else {
	 			// Past the last ad, Next ends on the end screen only when finishAds has marked
	 			// advertising finished; otherwise it returns to the game screen stored in
	 			// PortalManager.
	 			if (PortalManager.isFinished()) {
                    InfoForm form = new InfoForm();
                    form.setTitle("End screen");
                    // clearPrevious and enableExit leave Exit as the only form command, so the end
                    // screen cannot lead back to an earlier screen.
                    form.clearPrevious();
                    form.enableExit();
                    ImageItem imageItem = null;
                    try{
                        // A missing logo resource throws IOException, which is caught so the end
                        // screen is still built without the logo.
                        Image imagen = Image.createImage("/FWlogo.png");
                        imageItem = new ImageItem("" ,
                                                  imagen,
                                                  ImageItem.LAYOUT_DEFAULT |
                                                  ImageItem.LAYOUT_CENTER |
                                                  ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "portal.example");
                        form.append(imageItem);
                    }catch(IOException ex){
                        System.out.println("Can not find image : FWlogo.png");
                        ex.printStackTrace();
                    }
                    form.append("Thank you for playing games !");

                                // Overwrites this form's url so that visitCommand on the item
                                // below, handled by commandAction(Command, Item) through getUrl,
                                // opens the portal rather than the sponsor.
                                url = "http://www.portal.example";
                                StringItem endVisitItem = new StringItem("Visit WWW portal : ", "www.portal.example");
                                endVisitItem.setLayout(StringItem.LAYOUT_LEFT);
                                endVisitItem.setItemCommandListener(this);
                                endVisitItem.addCommand(visitCommand);
                    form.append(endVisitItem);

                    StringItem wapMessageItem = new StringItem("Visit WAP : ","wap.portal.example");
                                wapMessageItem.setLayout(StringItem.LAYOUT_LEFT);
                                wapMessageItem.setItemCommandListener(this);
                                wapMessageItem.addCommand(wapCommand);
                    form.append(wapMessageItem);

                    PortalManager.showScreen(form);
	 			}
	 			else {
	 				PortalManager.showScreen(PortalManager.getCurrentScreen());
	 			}
	 		}
		}
        // buildVisitAdUrl adds the stored user name to the ad id and encodes both, and the result
        // is passed to ConnectionTask together with this form.
        if (c == visitCommand) {
            new ConnectionTask(PortalManager.buildVisitAdUrl(getAdId()),this);
       }
    }


    /**
     * Poslusalec ikon visit. Ko uporabnik pritisne na klik V primeru visit odpre
     * sponsorjevo spletno stran, ki je v AdForm.url. Ta v prejsnem delu pripravi
     * URL
     */
    public final void commandAction(Command c, Item item) {
       if (c == visitCommand) {
           try {
                  MIDlet midlet = PortalManager.getMidlet();
                  // platformRequest returns true when the MIDlet must close before the device can
                  // handle the request, so the app exits in that case.
                  boolean exit = midlet.platformRequest(getUrl());
                  if (exit) { PortalManager.exitApp(); }
           } catch (ConnectionNotFoundException ex) {
                  Alert alert = new Alert("Error");
                  alert.setString("Can't find URL : " +url);
                  PortalManager.showScreen(alert);
                  ex.printStackTrace();
           }
       }

        if (c == wapCommand) {
            try {
                MIDlet midlet = PortalManager.getMidlet();
                boolean exit = midlet.platformRequest(wapUrl);
                if (exit) { PortalManager.exitApp(); }
            } catch (ConnectionNotFoundException ex) {
                Alert alert = new Alert("Error");
                alert.setString("Can't find URL : " +wapUrl);
                PortalManager.showScreen(alert);
                ex.printStackTrace();
            }
        }
	}


    /**
     * Izpise podani naslov in odpre spletno stran oglasa. Ce MIDlet lahko
     * tece naprej, spet prikaze oglas.
     * @param title String
     * @return String
     */
    public final String handleClick(String title) {
                System.out.println(title);

                try {
                    System.out.println("Sporo\u010deno na server da je bil narejen click... ");
                    MIDlet midlet = PortalManager.getMidlet();
                    // Unlike the item handler, this re-shows the ad when the MIDlet may keep
                    // running.
                    boolean exit = midlet.platformRequest(this.getUrl());
                    if (exit) { PortalManager.exitApp(); }
                    else { PortalManager.showScreen(this); }
                } catch (ConnectionNotFoundException ex) {
                    Alert alert = new Alert("Error");
                    alert.setString("Can't find URL : " +url);
                    PortalManager.showScreen(alert);
                    ex.printStackTrace();
                }
                return null;
    }
}
