/*
 * Reads and rewrites a device barcode through a reserved-namespace local socket named
 * "serialnumber", showing the current value and the outcome of each write. Each exchange opens a
 * fresh socket with socketConnect, sends one "cmd::get::" or "cmd::set::" command, reads
 * characters until a NUL or end of stream, and then closes the socket. The value is read once in
 * onCreate and read again after every successful write. All socket work runs inside the click
 * handler and onCreate on the calling thread.
 */
package com.ixtarex.mf0300.barcodewriter;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

public class BarcodeWriterActivity extends ActionBarActivity {

    private static final String TAG = "BarcodeWriterActivity";
    private Button btnExit;
    private Button btnWrireBarcode;

    private TextView msgInfo;
    private TextView barcodeInfo;
    private TextView resultText;
    private EditText targetBarcode = null;
    /**
     * Text placed in the input field at startup, so a write can be made without typing.
     */
    private String defaultTargetBarcode = "MF7410GQ01012";
    /**
     * Last value read by getBarcode; it keeps its previous value whenever the socket connection
     * fails.
     */
    private String readBarCode;
    /**
     * Holds one connection at a time: socketConnect creates it and socketDisconnect closes it and
     * sets it back to null.
     */
    private LocalSocket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_writer);
        
        setTitle("MF0300 Barcode Writer " + getVersion());

        btnWrireBarcode = (Button) this.findViewById(R.id.btnWrireBarcode);
        btnExit = (Button) this.findViewById(R.id.btnExit);
        msgInfo = (TextView) this.findViewById(R.id.msgInfo);
        barcodeInfo = (TextView) this.findViewById(R.id.barcodeInfo);
        resultText = (TextView) this.findViewById(R.id.resultMessage);
        targetBarcode = (EditText) this.findViewById(R.id.targetBarcode);
        targetBarcode.setText(defaultTargetBarcode);

        // The socket is read before the label is set, so the label shows the stored value rather
        // than the default input text.
        getBarcode();
        msgInfo.setText("Current barcode : " + readBarCode);
        
        btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });

        btnWrireBarcode.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	String inputVal;
                resultText.setText("");
            	inputVal = targetBarcode.getText().toString();
                // An empty field is rejected before any socket is opened.
                if (inputVal != null && inputVal.length() != 0) {
                	if (writeBarcode(inputVal) == true) {
                		resultText.setTextColor(Color.BLUE);
                        resultText.setText("Succeed to write barcode.");
                        // The value is read back after the write, so the label shows what the
                        // device now reports.
                        getBarcode();
                        msgInfo.setText("Current barcode : " + readBarCode);
                	} else {
                		resultText.setTextColor(Color.RED);
                        resultText.setText("Fail to write barcode.");
                	}
                } else {
                	resultText.setTextColor(Color.RED);
                    resultText.setText("Target barcode is empty!");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.barcode_writer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new LocalSocket on each call, so it always replaces any earlier mSocket. On any
     * connect failure it closes the socket and returns false, leaving mSocket null.
     */
    private boolean socketConnect() {
    	boolean result = false;

        mSocket = new LocalSocket();
        try {
            mSocket.connect(new LocalSocketAddress("serialnumber", LocalSocketAddress.Namespace.RESERVED));
            result = true;
            Log.i(TAG,"Connect to socket [serialnumber]");
        } catch (Exception ex) {
            ex.printStackTrace();
            socketDisconnect();
        }
        return result;
    }

    /**
     * Does nothing when no socket exists, so it is harmless to call twice. Close errors are only
     * printed, and mSocket is cleared either way.
     */
    private void socketDisconnect() {
    	if (mSocket != null) {
	    	try {
	    		mSocket.close();
	    		Log.i(TAG,"Disconnect to socket [serialnumber]");
	    	} catch (IOException e1) {
	    		e1.printStackTrace();
	    	}
	    	mSocket = null;
    	}
    }
    
    /**
     * Sends "cmd::set::" followed by the barcode with no terminator, for example
     * "cmd::set::MF7410GQ01012", then drains the reply up to a NUL or end of stream. The reply
     * text is collected but never returned. True means the connect, send and read finished without
     * an IOException.
     */
    private boolean writeBarcode(String barcode) {
    	boolean result;
    	OutputStream os;
    	InputStream in;
    	result = socketConnect();
    	if (result == false) {
            Log.i(TAG,"Fail to write barcode.(socket connect error)");
    	} else {
    		try {
    			os = mSocket.getOutputStream();
    			in = mSocket.getInputStream();
		        PrintStream ps = new PrintStream(os);
		        // cmd::set::<barcode>
		        ps.write(("cmd::set::" + barcode).getBytes());
		
		        // wait result
		        BufferedReader br = new BufferedReader(new InputStreamReader(in));
			       
		        StringBuffer strBuffer = new StringBuffer();
		        // BufferedReader.read returns -1 at end of stream, and casting that to char gives
		        // 0xFFFF, which the loop below treats as a stop mark.
		        char tmpchar = (char)br.read();
		        
		        while (true) {
		        	// Stops on a NUL sent by the peer or on end of stream. Otherwise each
		        	// character is appended and the next one is read.
		        	if ((tmpchar == 0x00) || (tmpchar == 0xFFFF)) {
		        		break;
		        	}
		        	
		        	strBuffer.append(tmpchar);
		        	tmpchar = (char)br.read();
		        }
		        result = true;
		        Log.i(TAG,"write barcode Ok");
		        ps.close();
		        os.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		        result = false;
		    }
		    // Runs after both success and IOException, so the socket is released either way.
		    socketDisconnect();
    	}
    	return result;
    }
    
    /**
     * Returns true whenever the connect succeeded, even if readBarcode hit an IOException and
     * returned an empty string.
     */
    private boolean getBarcode() {
    	boolean result = false;
    	
    	if (socketConnect() == true) {
	        Log.i(TAG,"Begin read barcode...");
	        readBarCode = readBarcode();
	        Log.i(TAG,"Read value is:[" + readBarCode + "]");
	        result = true;
	    	socketDisconnect();
    	}    	
    	
        return result;
    }
    
    /**
     * Expects mSocket to be connected already, which getBarcode ensures. It sends "cmd::get::" and
     * returns the characters received before a NUL or end of stream.
     */
    private String readBarcode() {
    	String result;

    	try {
    		OutputStream os = mSocket.getOutputStream();
		    PrintStream ps = new PrintStream(os);
		    ps.write("cmd::get::".getBytes());
		    
			InputStream in = mSocket.getInputStream();
			
			// wait result
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        
	        StringBuffer strBuffer = new StringBuffer();
	        char tmpchar = (char)br.read();

	        while (true) {
	        	if ((tmpchar == 0x00) || (tmpchar == 0xFFFF)) {
	        		break;
	        	}
	        	
	        	strBuffer.append(tmpchar);
	        	tmpchar = (char)br.read();
	        }
	        result = strBuffer.toString();

	        ps.close();
	        os.close();
	        br.close();
	        in.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	        // An I/O failure yields an empty string, not null, so the label shows an empty current
	        // value.
	        result = "";
	    }
        
        return result;
    }
    
    /**
     * Returns the versionName of this package, or a fixed message if the lookup throws.
     */
    public String getVersion() {
    	String version;
    	
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                this.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
        	e.printStackTrace();
        	version = "Could not find Version";
        }
        
        return version;
    }
}
