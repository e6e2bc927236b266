/*
 * Opens a CFSocket to a remote server and runs short command-and-reply exchanges over it: an init
 * command on connect, login checks, and a server version query. Calls must follow an order:
 * connect() creates the socket that every later method shares, then the login or version requests
 * run, then disconnect(). Each public method other than the constructor catches any exception,
 * prints its stack trace, and reports failure through its return value (false, -1 or 0) rather
 * than throwing.
 */
package com.velrotec.androidvms.main;

import com.velrotec.androidvms.lib.CFSocket;

public class RemoteConnectionManager {
    /**
     * Null until connect() runs; every request method writes to and reads from this one socket.
     */
    private CFSocket _socket;
    private String _address;
    private int _port;
    private String _userID;

    public RemoteConnectionManager(String address, int port) {
        _address = address;
        _port = port;
    }

    public boolean connect() {
        boolean result = false;

        try {
            _socket = new CFSocket(_address, _port);

            RemoteCommCommand cmd = new RemoteCommCommand(
                    RemoteCommCommand.kTYPE_INIT,
                    (byte) 0);
            _socket.write(cmd);

            // Reached only if opening the socket and writing the init command both finish without
            // throwing; no reply is read here.
            result = true;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean disconnect() {
        boolean result;

        try {
            // With no socket yet, nothing is closed and the method still reports true.
            if( _socket != null )
                _socket.close();

            result = true;
        } catch(Exception e) {
            e.printStackTrace();

            result = false;
        }

        return result;
    }

    public boolean checkAuthentication(String userID, String userPass ) {
        boolean result = false;

        // Stored before the exchange, so it is kept even when the check fails.
        _userID = userID;

        try {
            RemoteCommInit cmd = new RemoteCommInit(RemoteCommInit.kRequestIdPwCheck);
            _socket.write(cmd);
            _socket.write(128, userID);
            _socket.write(128, userPass);

            cmd = new RemoteCommInit((byte) 0);
            // The reply is read into a fresh command; only a data byte of 1 counts as success, and
            // any other value or a thrown exception leaves false.
            _socket.read(cmd);

            if( cmd.getData8() == 1 )
                result = true;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the server's reply byte, or -1 when that byte can't be read.
     */
    public int checkAuthenticationEx(String userID, String userPass ) {
        int result = -1;

        _userID = userID;

        try {
            RemoteCommInit cmd = new RemoteCommInit(RemoteCommInit.kRequestIdPwCheckEx);
            _socket.write(cmd);
            _socket.writeStringA(userID);
            _socket.writeStringA(userPass);

            cmd = new RemoteCommInit((byte) 0);
            // If the reply can't be read, -1 is returned and the data byte is never looked at.
            if( !_socket.read(cmd) )
                return result;

            result = cmd.getData8();
            // Only a reply of 0 triggers the follow-up account-data request; any other reply is
            // returned as it is.
            if( result == 0 ) {
                cmd = new RemoteCommInit(RemoteCommInit.kRequestUserAccountData);
                _socket.write(cmd);

                // The "PB=" field of the reply is extracted but not used further
                String xml = _socket.readStringW();
                // For a reply such as "A=1 PB=en:B" this takes the text between "PB=" and the next
                // colon, "en"; if it throws, the catch still returns the 0 already stored in
                // result.
                String strLang = xml.substring(xml.indexOf("PB=") + 3, xml.indexOf(":", xml.indexOf("PB=")));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public long getServerVersion() {
        long result = 0;

        try {
            RemoteCommInit cmd = new RemoteCommInit(RemoteCommInit.kRequestServerVersion);
            _socket.write(cmd);
            cmd = new RemoteCommInit((byte) 0);
            // The version stays 0 when the read fails or anything throws, so a result of 0 also
            // means failure.
            if( _socket.read(cmd)) {
                result = cmd.getServerVersion();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
