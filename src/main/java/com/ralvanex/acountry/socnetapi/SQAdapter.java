/*
 * Logs in to the game's own server by device UID. login builds a query URL from the target address
 * and the GameMain UID, pauses the activity timer and starts a background task. The task performs
 * an HTTP GET, reads the XML body and extracts the user_id and sq_sig element texts with a SAX
 * handler. On the UI thread the result becomes accessToken and the profile's user ID, followed by
 * onLoginComplete or onLoginError and a timer restart. The remaining adapter operations are not
 * offered and return false, null, empty or zero.
 */
package com.ralvanex.acountry.socnetapi;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SQAdapter extends NetworkAdapter {
    /**
     * Holds only the latest task; deInit cancels it, interrupting the request if it is running.
     */
    private RequestSqAdapterLoginTask loginTask;

    SQAdapter(ACountryBase activity, NetworkFactory network_factory) {
        super(activity, network_factory);
        Logger.info("[SQ] create adapter");

        // Created here because onPostExecute writes the user ID into it.
        userProfile = new UserProfile();
    }

    @Override
    public boolean login(String target_url) {

        final GameMain gameMain = GameMain.instance();

        // Without a GameMain instance there is no UID, so login fails before any task is made or
        // the timer is touched.
        if(gameMain == null) {
            Logger.error("[SQ] skip trying to login, no game instance");
            return false;
        }

        loginTask = new RequestSqAdapterLoginTask();

        // Paired with startTimer in onPostExecute. If deInit cancels the task, AsyncTask calls
        // onCancelled instead of onPostExecute, so neither the timer restart nor any login
        // callback happens.
        activity.cancelTimer();

        Logger.info("[SQ] trying to login");
        // With a target T and a UID U, the request is
        // T/get_user_id_by_device_uid?uid=U&iauth=true.
        StringBuilder url = new StringBuilder (target_url);
        url.append("/get_user_id_by_device_uid?uid=");
        url.append(gameMain.getUID());
        url.append("&iauth=true");

        Logger.info("[SQ] trying to login, URL: " + url.toString());

        // An AsyncTask runs only once, so each login builds a fresh task.
        loginTask.execute (url.toString());

        return true;
    }

    @Override
    public boolean logout() {
        return false;
    }

    @Override
    public void deInit() {
        if(loginTask != null) {
            loginTask.cancel(true);
        }
    }

    @Override
    public String getTargetUrl () {
        return new String ();
    }

    @Override
    public boolean checkUID (String uid) {
        // Any non-empty UID is accepted; null and empty fail.
        return !TextUtils.isEmpty(uid);
    }

    @Override
    public boolean isLogged() {
        return isLogged;
    }

    /**
     * Wall posts, friends, requests, invites and scores are not offered here; each of these
     * methods returns false, null or an empty string.
     */
    @Override
    public boolean sendToWall(HashMap<String, String> params, int[] imageData, int imgWidth, int imgHeight) {
        return false;
    }

    @Override
    public boolean queryFriends () {
        Logger.error ("[SQ] is not supported queryFriends");
        return false;
    }

    @Override
    public boolean queryRequests() {
        return false;
    }

    @Override
    public boolean requestUsersProfiles(String userIDs, long reqTag) {
        return false;
    }

    @Override
    public boolean  inviteFriend (String userID, String text) {
        Logger.error ("[SQ] is not supported inviteFriend");
        return false;
    }

    @Override
    public boolean sendScore(String social_id, int score) {
        return false;
    }

    @Override
    public HashMap<String, String> getSocialRequest(boolean remove) {
        return null;
    }

    @Override
    public boolean removeSocialRequest(HashMap<String, String> request){ return false; }

    @Override
    public String getRequests() {
        return new String ();
    }

    @Override
    public int getFlags() {
        return 0;
    }

    private class LoginExecuteResult {
        private String sg_sig = null;
        private String user_id = null;
        /**
         * Stays at no-error only when no step in doInBackground set a code.
         */
        private int error_code = sqc_network_error_no_error;

        public LoginExecuteResult() {
            super();
        }

        public void setSqSignature(String sg_sig) {
            this.sg_sig = sg_sig;
        }

        public String getSqSignature() {
            return sg_sig;
        }

        public void setUserId(String user_id) {
            this.user_id = user_id;
        }

        public String getUserId() {
            return user_id;
        }

        public void setErrorCode(int error_code) {
            this.error_code = error_code;
        }

        public int getErrorCode() {
            return error_code;
        }
    }

    private class RequestSqAdapterLoginTask extends AsyncTask<String, Long, LoginExecuteResult> {

        /**
         * Captures the text of user_id and sq_sig elements: startElement raises the matching flag
         * and any end tag clears both, so text in other elements and whitespace between tags is
         * ignored.
         */
        private class SAXSqHandler extends DefaultHandler {
            private boolean isUserId = false;
            private String userId;
            private boolean isSqSig = false;
            private String sqSignature;

            public String getUserId() {
                return userId;
            }

            public String getSqSignature() {
                return sqSignature;
            }

            // external entities are never loaded
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }

            @Override
            public void startElement(String uri, String localName, String qName,
                                     Attributes attributes) throws SAXException {
                // Every start tag resets both flags, so a child tag inside user_id or sq_sig stops
                // the capture.
                if("user_id".equals(qName)) {
                    isUserId = true;
                } else{
                    isUserId = false;
                }

                if("sq_sig".equals(qName)) {
                    isSqSig = true;
                } else{
                    isSqSig = false;
                }
            }

            @Override
            public void characters(char[] ch, int start, int length)
                    throws SAXException {
                if(isUserId){
                    userId = new String(ch, start, length);
                }

                if(isSqSig){
                    sqSignature = new String(ch, start, length);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName)
                    throws SAXException {
                isUserId = false;
                isSqSig = false;
            }

        }

        protected LoginExecuteResult doInBackground(String... query_url) {
            HttpURLConnection urlConnection = null;
            URL url;
            String result = null;
            LoginExecuteResult execute_result = new LoginExecuteResult();
            StringBuilder xml_result = null;
            // MalformedURLException must be caught before IOException because it is a subclass and
            // would otherwise map to a socnet error. OutOfMemoryError is an Error rather than an
            // Exception, so it needs its own clause; it maps to ioerror like the generic case.
            try {
                // Only the first argument is used as the request URL.
                url = new URL(query_url[0]);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", NetworkFactory.getHttpUserAgent());
                urlConnection.setRequestMethod("GET");
                int responseCode = urlConnection.getResponseCode();
                // Any status other than 200 counts as a socnet error and leaves xml_result null,
                // so parsing is skipped.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream httpInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // Bytes are decoded as ISO-8859-1, one character per byte, whatever the
                    // response declares; the parser then reads characters, so an encoding in the
                    // XML prolog has no effect.
                    InputStreamReader httpInputStreamReader = new InputStreamReader(httpInputStream, "ISO-8859-1");
                    BufferedReader httpBufferReader = new BufferedReader(httpInputStreamReader);
                    xml_result = new StringBuilder();
                    // The body is copied in 8192-character chunks until read returns -1.
                    char[] buffer = new char[8192];
                    for (; ; ) {
                        int lenchars = httpBufferReader.read(buffer, 0, buffer.length);
                        if (lenchars == -1) break;
                        xml_result.append(buffer, 0, lenchars);
                    }

                    httpBufferReader.close();
                    httpInputStreamReader.close();
                } else {
                    execute_result.setErrorCode(sqc_network_error_socnet_error);
                    Logger.error("[REQUEST_SQ_SIGNATURE] RequestTask error: http_response is: " + responseCode);
                    xml_result = null;
                }

            } catch (OutOfMemoryError ex) {
                execute_result.setErrorCode(sqc_network_error_dialog_ioerror);
                Logger.error("[REQUEST_SQ_SIGNATURE] RequestSqSignatureTask outofmemory exception: " + ex.toString());
            } catch (MalformedURLException ex) {
                execute_result.setErrorCode(sqc_network_error_dialog_protocol_error);
                Logger.error("[REQUEST_SQ_SIGNATURE] RequestSqSignatureTask exception: " + ex.toString());
            } catch (IOException ex) {
                execute_result.setErrorCode(sqc_network_error_socnet_error);
                Logger.error("[REQUEST_SQ_SIGNATURE] RequestSqSignatureTask exception: " + ex.toString());
            } catch (Exception ex) {
                execute_result.setErrorCode(sqc_network_error_dialog_ioerror);
                Logger.error("[REQUEST_SQ_SIGNATURE] RequestSqSignatureTask exception: " + ex.toString());
            } finally {
                // The connection is released on every path, after the body has been read.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            // xml_result is also non-null when reading failed part way. The error code set by the
            // catch keeps onPostExecute on the error path even if the partial body parses, and a
            // parse failure replaces that code with socnet_error.
            if (xml_result != null) {


            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                SAXParser parser = factory.newSAXParser();
                SAXSqHandler saxsqhandler = new SAXSqHandler();
                InputSource is = new InputSource();
                result = xml_result.toString();
                StringReader reader = new StringReader(result);
                is.setCharacterStream(reader);
                parser.parse(is, saxsqhandler);

                // Either value is null when its element is missing, with no error code set;
                // onPostExecute only requires sq_sig.
                execute_result.setSqSignature(saxsqhandler.getSqSignature());
                execute_result.setUserId(saxsqhandler.getUserId());

            } catch (ParserConfigurationException e) {
                Logger.error("[REQUEST_SQ_SIGNATURE] http entity parse error" + e.toString());
                execute_result.setErrorCode(sqc_network_error_socnet_error);
            } catch (SAXException e) {
                Logger.error("[REQUEST_SQ_SIGNATURE] http entity parse error" + e.toString());
                execute_result.setErrorCode(sqc_network_error_socnet_error);
            } catch (IOException e) {
                Logger.error("[REQUEST_SQ_SIGNATURE] http entity parse error" + e.toString());
                execute_result.setErrorCode(sqc_network_error_socnet_error);
            }
            }

            return execute_result;
        }

        protected void onPostExecute(LoginExecuteResult execute_result) {
            // Runs on the UI thread. For a body <r><user_id>7</user_id><sq_sig>s</sq_sig></r>,
            // accessToken becomes s and the user ID becomes 7; the user ID may be null without
            // failing the login.
            if(execute_result.getErrorCode() == sqc_network_error_no_error && execute_result != null && execute_result.getSqSignature() != null) {
                accessToken = execute_result.getSqSignature();
                userProfile.setUserID(execute_result.getUserId());
                onLoginComplete();
            } else {
                onLoginError(execute_result.getErrorCode());
            }
            // Restarts the timer cancelled in login, on both success and failure.
            activity.startTimer();
        }
    }
}
