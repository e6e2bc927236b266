package com.velrotec.androidvms.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class VMSSettings {
	public String title;
	public String addressNominal;
	public String addressIP;
	public int port;
	/**
	 * Zero-based position, among ADD_USER lines in file order, of the line matching the name given
	 * to read(); -1 when none matches.
	 */
	public int setupUserId;

	public List<IPDevice> _devices = new ArrayList<IPDevice>();

	public class IPDevice {
		public String title;
		/**
		 * setupChId is the device's position among accepted ADD_IPDEVICE lines; exChId is the
		 * first colon-separated field of its value.
		 */
		public int setupChId;
		public int exChId;

		public IPDevice(String name, int sid, int eid) {
			title = name;
			setupChId = sid;
			exChId = eid;
		}
	}

    private Timestamp timeStamp;

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static VMSSettings instance = new VMSSettings();

    private VMSSettings(){
        System.out.println("call EagerInitialization constructor.");
    }

    public static VMSSettings getInstance(){
        return instance;
    }

    public boolean isAddressAvailable(String addr) {
        // True only for the exact nominal address within 10000 ms of the last resetTimestamp();
        // before any reset the timestamp is null and the answer is false, and a null addr throws.
        boolean result = (addr.equals(addressNominal)
                && timeStamp != null
                && ((new Timestamp(System.currentTimeMillis()).getTime() - timeStamp.getTime()) < 10000 /* msec */ ) );

        if (result) {
            // A successful check restarts the window, so checks that each come less than 10 s
            // after the last one keep succeeding.
            resetTimestamp();
        }

        return result;
    }

    public void resetTimestamp() {
        timeStamp = new Timestamp(System.currentTimeMillis());
    }

	public void read(File file, String userName) {
        // The list is emptied in place, so anyone holding a reference to _devices sees the new
        // content.
        _devices.removeAll(_devices);

        // Reset first so that a file with no matching user leaves -1.
        setupUserId = -1;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16"))) {
		    String line;
           int chidx = 0;
           int uidx = 0;
           boolean isComment = false;

		   while ((line = br.readLine()) != null) {
               line = line.replaceAll("\n", "");

               line = line.replaceAll("\r", "");

               if (line.isEmpty()) {
                   continue;
               }

               if (line.substring(0, 1).equals("#")) {
                   if( line.length() >= 2 ) {
                       String t = line.substring(line.length() - 2);
                       if (t.equals("*/")) {
                          isComment = false;
                       }
                   }
                   continue;
               }

               String trimLine = line.trim();
               if (trimLine.length() >= 2 ) {
                   if (trimLine.substring(0, 2).equals("/*")) {
                       isComment = true;
                   }
               }

               if( !isComment ) {
                   // Splits on every '='; only the first two pieces are used, so for
                   // "ADD_USER=admin:x" the key is ADD_USER and the value is "admin:x", and any
                   // text after a second '=' is dropped.
                   String itemSet[] = trimLine.split("\\=");

                   if (itemSet.length < 2) {
                       continue;
                   }

                   String key = itemSet[0].trim();

                   if (key.equals("ADD_IPDEVICE")) {
                       String item[] = itemSet[1].trim().split(":");
                       // A device line needs at least 18 colon-separated fields: field 0 is parsed
                       // as the external channel id and field 17 is the title, and shorter lines
                       // are ignored without moving chidx.
                       if (item.length >= 18) {
                           String t = item[17].trim();
                           int eidx = Integer.parseInt(item[0].trim());
                           IPDevice dev = new IPDevice(t, chidx, eidx);
                           _devices.add(dev);
                           chidx++;
                       }
                   }

                   if (key.equals("ADD_USER")) {
                       String item[] = itemSet[1].trim().split(":");
                       if (item.length >= 1) {
                           String idname = item[0].trim();
                           // Every ADD_USER line moves uidx on whether or not it matches, so a
                           // later line with the same name replaces an earlier match.
                           if (userName.equals(idname)) {
                               setupUserId = uidx;
                           }

                           uidx++;
                       }
                   }
               } else {
                   if( trimLine.length() >= 2 ) {
                       String t = trimLine.substring(trimLine.length() - 2);
                       if (t.equals("*/")) {
                            isComment = false;
                       }
                   }
               }
		    }
		} catch(Exception e) {
			// Any failure, such as an unreadable file or a non-numeric channel id, ends the parse;
			// the entries gathered before it are kept.
			e.printStackTrace();
		}
	}
}
