package si.galdatia.platform.framework;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

/**
 * Connect to server, parse data received, invoke respective action if needed ( populate list , display ad, ...)
 * 
 */
public final class ConnectionTask extends Thread implements CommandListener{



	

	DataInputStream inputStream = null;

	HttpConnection connection = null;
	private Command retryCommand = new Command("Retry", Command.OK, 1);
	
	private Command exitCommand = new Command("Exit", Command.CANCEL, 1);
	
	private String url;

	private ClickHandler callback;

	/**
	 * Separator between texts
	 */
	static String separator = "*";

	private String response = null;

	/**
	 * Starts reading the given URL on a new thread
	 */
	public ConnectionTask (String urlString, ClickHandler parent) {

		// The task object itself is never started. A separate Thread wraps it, so run executes on
		// that thread and the constructor returns at once.
		this.url = urlString;
		this.callback = parent;

		Thread readingThread = new Thread(this);

		// The URL must be at least 37 characters long. A shorter one throws here, before any
		// thread starts.
		System.out.println("Connection :: call url : " +url.substring(37));
		readingThread.start();
	}

	/**
	 * Shows a progress form and fetches the whole body. It then either hands the body to
	 * deliverResponse or shows an error form with Retry.
	 */
	public final void run () {

		// Initializing a new Form to hold controls
		InfoForm infoForm = new InfoForm ();
		infoForm.disableContinue();
		infoForm.enableExit();

		// Gauge to show progress bar
		Gauge progressBar = new Gauge("Connecting to server...",false , Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING);
		progressBar.setLayout(Item.LAYOUT_CENTER );

		// Append control to the form
		infoForm.append(progressBar);

		// Displays Form on the screen
		PortalManager.showScreen(infoForm);

		progressBar.setLayout(Item.LAYOUT_CENTER );

		// Response received from server
		
		response = null;

		// For an indefinite gauge the value selects the animation mode. The value set inside the
		// try replaces this one.
		progressBar.setValue(Gauge.INCREMENTAL_UPDATING);
		
		// Only a reply with a positive Content-Length is read. getLength returns -1 when the
		// length is unknown, and that case goes to the error form. readFully blocks until exactly
		// that many bytes arrive or throws EOFException. The bytes are decoded with the platform
		// default encoding.
		try {

			// Sets the progressBar value to CONTINUOUS_RUNNING
			progressBar.setValue(Gauge.CONTINUOUS_RUNNING);

			// Opens a connection to server
			connection = (HttpConnection)Connector.open(url); 
				
			
			// Gets the content length from server
			int length = (int)connection.getLength();

			// Checks if the length is greater than 0
			if(length > 0)
			{
				// Sets the label of progressbar to show user the current status
				progressBar.setLabel ("Opening data input stream...");

				// Sets inputstream object to access data which is sent by server
				inputStream = connection.openDataInputStream();

				//Gets the data from server
				byte[] data = new byte[length];

				//Sets the label of progress bar to show user the current progress
				progressBar.setLabel("Reading data from server...");

				// Reads the data from server
				inputStream.readFully(data);

				// Converts the byte data in String Object
				response = new String(data);

			}
			else
			{
				
				// Creates a Form for display the error message
				InfoForm  infoForm1 = new InfoForm();
				infoForm1.disableContinue();
				infoForm1.append("Can not connect to server ! \n"+ " Please check the GPRS settings on your phone .");
				infoForm1.addCommand(retryCommand);
				infoForm1.addCommand(exitCommand);
				infoForm1.setCommandListener(this);

				// Displays form on screen
				PortalManager.showScreen(infoForm1);

				if (this.getResponse() != null){
					System.out.println("Calling deliverResponse method");
					deliverResponse();
					return;
				}
			}

			// Checks the inputstream object is null or not
			if(inputStream != null)
			{
				// Closes inputstream object
				inputStream.close();
			}

			// Checks the HttpConnection object is null or not
			if(connection != null)
			{

				//Sets the label of progress bar to show user the current status
				progressBar.setLabel("Connection closed. \n Processing data.");
				// Closes the connection
				connection.close();
			}



		}
		catch(Exception e)
		{
			// A failure after the body was read, such as while closing, still delivers the
			// response.
			if (this.getResponse() != null){
				System.out.println("Kličem deliverResponse() ...    @-> Catch : if ( this.getStringResponse() != null ) )");
				System.out.println("String response : " + this.getResponse());
				deliverResponse();
				return;
			}
			else
				if(e instanceof SecurityException)
				{
					// Creates a Form for display the error message
					InfoForm  infoForm1 = new InfoForm();
					// Connector.open throws SecurityException when the user denies network access.
					// This form offers Retry plus InfoForm's exit command, and the method returns
					// without showing the generic error form.
					infoForm1.append("When phone is asking for permission to access the internet and using airtime, please allow it .");
					infoForm1.disableContinue();
					infoForm1.enableExit();

					// Displays form on screen
					PortalManager.showScreen(infoForm1);

					infoForm1.addCommand(retryCommand);
					infoForm1.setCommandListener(this);
					return;

				}


		}
		// This point is reached without a response after a non-positive length or any exception
		// other than SecurityException.
		if(response == null)
		{


			// Creates a Form for display the error message
			InfoForm  infoForm1 = new InfoForm();
			infoForm1.append("Can not connect to server ! \n"+ " Please check the GPRS settings on your phone .");
			infoForm1.disableContinue();
			infoForm1.addCommand(retryCommand);
			infoForm1.addCommand(exitCommand);

			infoForm1.setCommandListener(this);

			// Displays form on screen
			PortalManager.showScreen(infoForm1);


		}
		else{
			// deliverResponse runs on this worker thread, so the callback does too.
			System.out.println("@162 :: String response is not null ... calling deliverResponse method of Connect ...  ");
			deliverResponse();
		}
	}
	/**
	 * Load ads as image or as text ...
	 * 
	 */
	public final void parseAds(String adString){

		System.out.println("~ getterString : " + adString);

		String getterString = adString;


		System.err.println("parseStringToAdVector");



		int tmpIndex = 0;

		// Skips past the <body> tag, located in the server response
		if ( (tmpIndex = getterString.indexOf("<body>")) > -1){
			getterString = getterString.substring(tmpIndex + "<body>".length() );
		}

		System.out.println("~ getterString : " + getterString);

		try{
			if (getterString.length()>0){
				// Counter for data: every fourth field, starting with the second, is an image URL

				Vector adFields = new Vector();
				int firstSeparator = getterString.indexOf(separator);
				// Nothing is stored if the text has no separator or starts with one.
				if (firstSeparator > 0){
					int counter = 0;
					// The loop stops at an empty field, because a separator at index 0 is not
					// greater than 0.
					while ( getterString.indexOf(separator) > 0 ){

						int nextSep = getterString.indexOf(separator);
						counter ++;

						String obj = getterString.substring(0,nextSep);

						if (counter % 4 == 2){

							ImageItem ii;

							if ( obj.indexOf("http://") > -1 && (ii = loadImage( obj.substring(obj.indexOf("http://")) ) ) != null){
								 System.out.println("@Connect @parseStringToAdVector :: Counter Image Item  " + counter );
								 adFields.addElement(ii);
							}
							else{
								// Set it to text (last part of URL)
								adFields.addElement(obj.substring(Math.max(obj.lastIndexOf('/'), 0), obj.length() ) );
							}
							
						}
						else{
							adFields.addElement(obj);
						}

						System.out.println("Getter string : " + getterString);
						getterString = getterString.substring(nextSep + 1, getterString.length());
						System.out.println("Cutted getter string : " + getterString);

					}
					// The text after the last separator becomes the final element.
					adFields.addElement(getterString);
					
					PortalManager.setAdsData(adFields);
				}
			}
		}

		catch (Exception e) {
			System.out.println("Error @ CONNECT @ parseStringToAdVector ("+getterString+")" );
			e.printStackTrace();

		}
	}
	/**
	 * Returns null for a non-positive length or any failure, so the caller falls back to text.
	 */
	public final ImageItem loadImage(String imageURL){

		ImageItem adImage=null;
		try { 
			// This reuses the connection and inputStream fields, and closes both once the image
			// is read.
			connection= (HttpConnection) Connector.open(imageURL); 
			int length=(int)connection.getLength(); 
			byte[] data=null; 
			if(length>0){
				//Assigns opened connection's inputStream in input stream. 
				inputStream = connection.openDataInputStream();
				data = new byte[length]; 
				//Reads the data 
				inputStream.readFully(data); 
				inputStream.close();

				Image im = Image.createImage(data, 0, length);
				// If true.. Scale image
				if (im.getHeight() > PortalManager.adY || im.getWidth() > PortalManager.adX)
				{
					// An image larger than adX or adY in either dimension is stretched to exactly
					// adX by adY. The aspect ratio is not kept.
					int newWidth = PortalManager.adX;
					int newHeight = PortalManager.adY;
					Image source = im;
					im = null;

					int[] inputRGB = new int[source.getWidth() * source.getHeight()];
					source.getRGB(inputRGB, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight()); 

					int[] newPixels = resample(inputRGB, source.getWidth(), source.getHeight(), newWidth, newHeight);
					// true keeps the alpha channel that getRGB returned.
					im = Image.createRGBImage(newPixels, newWidth, newHeight, true);
				}



				//Wraps the image in an ImageItem 
				adImage = new ImageItem( "" , im, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER  ,null);
			}
			connection.close();
		} 

		catch(Exception exe){
			System.out.println("Immutable image ! Src to image ="+ imageURL);
			exe.printStackTrace();
			adImage = null;
		} 
		return adImage; 
	} 

	/**
	 * 
	 * @return RESPONSE 
	 */
	public final String getResponse(){

		return response;
	}
	/**
	 * Strips the HTML wrapper from the response and passes it to the callback.
	 */
	private void deliverResponse (){
		try{

			int tmp = 0;

			
			// Keeps the text between "<html>" and the first "<script", or between "<html>" and
			// "</html>" if there is no script. For example, "<html>OK</html>" gives "OK". Without
			// "<html>" the response passes through unchanged.
			if (   (tmp = response.indexOf("<html>") )  > - 1 ){

				if( response.indexOf("<script")  > -1 )
					tmp = response.indexOf("<script");
				else
					tmp = response.indexOf("</html>");
				
				if (tmp > -1)
					response = response.substring( response.indexOf("<html>") + "<html>".length() , tmp);
			}
			
			System.out.println("Server response in Connection = " +response );

			// handleClick runs on the connection thread, not the UI thread, and its return value
			// is ignored.
			if (callback != null)
				callback.handleClick(response);

		}
		catch (Exception e) {
			System.out.println("Error @ CONNECT @ deliverResponse method ... pa je to res ta metoda");
			e.printStackTrace();

		}
	}
	/**
	 * Close connection
	 */
	public final void closeConnection () {
		if (connection!=null){
			try {
				connection.close ();
			}
			catch (IOException ioe) {
				ioe.printStackTrace ();
			}
		}
	}
	public final void commandAction(Command c, Displayable d) {
		
		if ( c == retryCommand){
			Alert alert = new Alert("Reconnecting...");
			alert.setString("Reconnecting. Please wait...");
			alert.setType(AlertType.INFO);
			// Notifies the user that reconnecting has started
			PortalManager.showScreen(alert);
			// The new task shows its own progress form, which replaces this alert.
			reconnect();
		}
		if ( c == exitCommand){
			PortalManager.exitApp();
		}
		// This is the static exit command added by InfoForm.enableExit, as on the progress form.
		if ( c == InfoForm.exitCommand){
			PortalManager.exitApp();
		}
		
	}
	
	/**
	 * Nearest-neighbour scaling: each output pixel copies source pixel (x*oldWidth/newWidth,
	 * y*oldHeight/newHeight), rounded down, so indices stay inside the source. For example,
	 * scaling 200 wide to 100 wide takes every second column.
	 */
	private int[] resample(int[] inputPixels, int oldWidth, int oldHeight, int newWidth, int newHeight)
	{
		int[] outputPixels = new int[newWidth * newHeight];
		int dy ; 
		int dx ;
		int i = 0;

		for (int y=0; y<newHeight; y++)
		{
			dy = y * oldHeight / newHeight;
			for (int x=0; x<newWidth; x++)
			{
				dx = x * oldWidth / newWidth;
				outputPixels[x + i] = inputPixels[dx + dy * oldWidth];
			}
			// i is the offset where the current output row starts.
			i+=newWidth;
		}
		return outputPixels;
	}
	
	public final void reconnect(){
		// The constructor starts the thread itself, so no reference needs to be kept.
		new ConnectionTask(url, callback);
	}
}
