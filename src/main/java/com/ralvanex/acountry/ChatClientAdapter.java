/*
 * Bridges a SmartFoxServer client to native game code. Public methods build and send connection,
 * login, room, chat and extension requests. Server events come back through dispatch, which passes
 * each one to the activity's runOnGameThreadWithContext so that dispatchImpl can route it by its
 * type string to an on* handler. The handlers unpack event arguments into strings, longs or
 * SFSObjects and pass them to the native handle* methods. Login state is read from the native
 * isLoginCompleted, while connection and joined-room state are read from the SmartFox instance.
 * Calls must go in the order connect, login, joinChat, sendMessage, because each later step
 * returns silently when the step before it has not completed.
 */
package com.ralvanex.acountry;

import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.Map;

import org.json.JSONObject;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.entities.variables.RoomVariable;
import sfs2x.client.requests.CreateRoomRequest;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;
import sfs2x.client.requests.PublicMessageRequest;
import sfs2x.client.requests.RoomSettings;
import sfs2x.client.util.LagMonitor;

/**
 * Acts as the single listener for every event type registered in the constructor, so all of those
 * events from the client arrive in dispatch.
 */
public class ChatClientAdapter implements IEventListener {
        
        public ChatClientAdapter(ACountryBase context) {
                activity = context;
                
                // The adapter owns this client instance and reads all of its connection and room
                // state from it.
                mClient = new SmartFox(false);

                // HTTP tunneling starts switched off and is toggled later only through
                // setHttpTunnelingEnabled.
                mClient.setUseBlueBox(false);
                // A type missing from this list never reaches dispatchImpl. connectionResume and
                // pingPong are registered, but dispatchImpl has no branch for them, so they are
                // dropped there without any action.
                mClient.addEventListener("connection", this);
                mClient.addEventListener("connectionLost", this);
                mClient.addEventListener("connectionRetry", this);
                mClient.addEventListener("connectionResume", this);
                mClient.addEventListener("login", this);
                mClient.addEventListener("loginError", this);
                mClient.addEventListener("logout", this);
                mClient.addEventListener("roomJoin", this);
                mClient.addEventListener("roomJoinError", this);
                mClient.addEventListener("roomAdd", this);
                mClient.addEventListener("roomCreationError", this);
                mClient.addEventListener("publicMessage", this);
                mClient.addEventListener("extensionResponse", this);
                mClient.addEventListener("pingPong", this);
        }
        
        /**
         * Does not handle the event on the caller's thread. It wraps the event in a Runnable for
         * the activity's game-thread runner, so dispatchImpl and the native callbacks run wherever
         * that runner executes it.
         */
        public void dispatch(final BaseEvent evt) throws SFSException {
                activity.runOnGameThreadWithContext(new Runnable() {
                    @Override
                    public void run() {
                        try {
                                // An SFSException from a handler is only logged, so one bad event
                                // cannot stop later events from being delivered.
                                dispatchImpl(evt);
                        } catch (SFSException e) {
                                Logger.error("[android_chat_client_adapter] exception: " + e.getMessage());
                        }
                    }
                });
        }
        
        public int getAveragePingTime() {
                LagMonitor lagMonitor = mClient.getLagMonitor();
                // Returns 0 when the lag monitor is absent, so callers cannot tell "no monitor"
                // apart from a zero average.
                return (lagMonitor != null) ? lagMonitor.getAveragePingTime() : 0;
        }
        
        public boolean isHttpTunnelingEnabled() {
                return mClient.useBlueBox();
        }
        
        public void setHttpTunnelingEnabled(boolean enabled) {
                mClient.setUseBlueBox(enabled);
        }
        
        public void connect(String host, int port) {
                Logger.verbose("[android_chat_client_adapter] connect to " + host + ":" + port);
                mClient.connect(host, port);
        }
        
        public boolean isConnectionCompleted() {
                return mClient.isConnected();
        }

        public void disconnect() {
                Logger.verbose("[android_chat_client_adapter] disconnect");
                mClient.disconnect();
        }
        
        
        public void login(String userName, String pwd, String zone) {
                // Does nothing if the native side already reports a login or if the socket is not
                // connected, so a second login attempt is ignored instead of being sent.
                if((isLoginCompleted() == true) || (isConnectionCompleted() == false)) {
                        return;
                }
                
                SFSObject parameters = new SFSObject();
                // The password goes out twice: once as the request's password argument and once as
                // the "pass" entry of the extra parameters.
                parameters.putUtfString("pass", pwd);
                Logger.verbose("[android_chat_client_adapter] login userName: " + userName + ", zone: " + zone);
                LoginRequest request = new LoginRequest(userName, pwd, zone, parameters);
                mClient.send(request);
        }
        
        public void login_with_token(String userName, String token, String zone) {
                if((isLoginCompleted() == true) || (isConnectionCompleted() == false)) {
                        return;
                }
                
                Logger.verbose("[android_chat_client_adapter] login");
                SFSObject parameters = new SFSObject();
                // Token login sends an empty password and carries the token under the "at"
                // parameter key.
                parameters.putUtfString("at", token);
                LoginRequest request = new LoginRequest(userName, "", zone, parameters);
                mClient.send(request);
        }
        
        public void login_with_params(String userName, String pwd, String zone, Object params) {
            if((isLoginCompleted() == true) || (isConnectionCompleted() == false)) {
                return;
        }
            
            Logger.verbose("[android_chat_client_adapter] login. userName: " + userName + ", zone: " + zone);
            // Only an SFSObject is accepted as params. Any other type, including null, is dropped
            // silently after the log line, and no request is sent.
            if (params instanceof SFSObject) {
                SFSObject parameters = (SFSObject)params;
                Logger.verbose("[android_chat_client_adapter] login_with_params: " + parameters.getDump());
                LoginRequest request = new LoginRequest(userName, pwd, zone, parameters);
                mClient.send(request);
            } 
        }
        
        /**
         * Sent without any login or connection check, unlike the login methods.
         */
        public void logout() {
                Logger.verbose("[android_chat_client_adapter] logout");
                LogoutRequest request = new LogoutRequest();
                mClient.send(request);
        }

        public void createChat(String chatName) {
                Logger.verbose("[android_chat_client_adapter] create chat " + chatName);
                RoomSettings settings = new RoomSettings(chatName);
                // The true argument is the request's auto-join flag. The outcome arrives as a
                // roomAdd or roomCreationError event, and each is only logged.
                CreateRoomRequest request = new CreateRoomRequest(settings, true);
                mClient.send(request);
        }
        
        public void joinChat(String chatName, String pass) {
                // Joining needs a completed login as reported by native code. Otherwise the call
                // returns without sending anything.
                if(isLoginCompleted() != true) {
                        return;
                }
                
                Logger.verbose("[android_chat_client_adapter] join chat " + chatName);
                
                JoinRoomRequest request = new JoinRoomRequest(chatName, pass);                
                mClient.send(request);
        }
        
        public boolean isChatJoinCompleted() {
                // Counts as joined whenever the client has any last-joined room. sendMessage and
                // the room getters depend on this state.
                return (mClient.getLastJoinedRoom() != null);
        }
        
        public void sendMessage(String msg) {
                // Messages sent before a room has been joined are discarded without notice.
                if(isChatJoinCompleted() == false) {
                        return;
                }
                
                PublicMessageRequest request = new PublicMessageRequest(msg);                
                mClient.send(request);
        }
        
        public void enableLagMonitor(boolean enabled, int interval, int queueSize) {
                Logger.verbose("[android_chat_client_adapter] enable lag monitor");
                // interval and queueSize go straight to the client. getAveragePingTime returns
                // non-zero only after this call has enabled the monitor.
                mClient.enableLagMonitor(enabled, interval, queueSize);
        }
        
        /**
         * Reads a room variable of the last joined room as a string. It returns "" when there is
         * no room or no variable of that name, so a missing value looks the same as an empty one.
         */
        public String getChatStringValue(String name) {
                Room room = mClient.getLastJoinedRoom();

                if (room != null) {
                        RoomVariable variable = room.getVariable(name);
                        
                        if (variable != null) {
                                return variable.getStringValue();
                        }
                }
                return "";
        }
        
        /**
         * Returns 0 when no room has been joined, so callers must treat 0 as "no room".
         */
        public int getRoomId() {
                Room room = mClient.getLastJoinedRoom();
                
                if (room != null) {
                        return room.getId();
                }
                return 0;
        }
        
        public void sendExtensionRequest(String cmd, Object params) {
            // Only SFSObject params are sent. Any other type is logged as an error and no request
            // goes out.
            if (params instanceof SFSObject) {
                try {
                    // A failure while building the debug dump is caught and logged, so the request
                    // is still sent.
                    Logger.verbose("[android_chat_client_adapter] extension request params: " + ((SFSObject)params).getDump());
                } catch (Exception e) {
                    Logger.error("[android_chat_client_adapter] sendExtensionRequest exception: " + e.getMessage());
                }
                
                ExtensionRequest request = new ExtensionRequest(cmd, (SFSObject)params);
                mClient.send(request);
            } else {
                Logger.error("[android_chat_client_adapter] bad extension request params");
            }
        }
    
        
        
        /**
         * Compares the type string against each event name in turn. Unknown types fall through
         * with no action. connectionRetry, logout, roomAdd and roomCreationError are only logged
         * and never reach native code.
         */
        protected void dispatchImpl(BaseEvent evt) throws SFSException {
                String evt_type = evt.getType();
                
                if (evt_type.equals("connection")) {
                        onConnection(evt);
                } else if (evt_type.equals("connectionLost")) {
                        onConnectionLost(evt);
                } else if (evt_type.equals("connectionRetry")) {
                        Logger.verbose("[android_chat_client_adapter] connection retry");
                } else if (evt_type.equals("login")) {
                        onLogin(evt);
                } else if (evt_type.equals("loginError")) {
                        onLoginError();
                } else if (evt_type.equals("logout")) {
                        Logger.verbose("[android_chat_client_adapter] logout");
                } else if (evt_type.equals("roomJoin")) {
                        onRoomJoin(evt);
                } else if (evt_type.equals("roomJoinError")) {
                        onRoomJoinError(evt);
                } else if (evt_type.equals("roomAdd")) {
                        Logger.verbose("[android_chat_client_adapter] chat creation success");
                } else if (evt_type.equals("roomCreationError")) {
                        Logger.error("[android_chat_client_adapter] chat creation error");
                } else if (evt_type.equals("publicMessage")) {
                        onPublicMessage(evt);
                } else if (evt_type.equals("extensionResponse")) {
                        onExtensionResponse(evt);
                }
        }
        
        protected void onConnection(BaseEvent evt) {
                // The "success" argument is compared with Boolean true. Any other value takes the
                // failure path to handleConnectionFailed.
                if (evt.getArguments().get("success").equals(true) == true) {
                        mClient.getConnectionMode();
                        
                        handleConnectionCompleted();
                } else {
                        handleConnectionFailed();
                }
        }
        
        
        protected void onConnectionLost(BaseEvent evt) {
                Logger.error("[android_chat_client_adapter] connection lost");
                handleConnectionLost();
        }
        
        protected void onLogin(BaseEvent evt) {
                Logger.verbose("[android_chat_client_adapter] login success");
                
                long time = 0;
                // Server time prefers "server_time" over "time" and defaults to 0. For example,
                // data holding only time=1700 makes handleLoginCompleted(1700), and data holding
                // neither key, or no data at all, makes handleLoginCompleted(0).
                SFSObject data = (SFSObject)evt.getArguments().get("data");
                if (data != null) {
                    if (data.containsKey("server_time")) {
                        time = data.getLong("server_time");
                    } else if (data.containsKey("time")) {
                        time = data.getLong("time");
                    } 
                }
                handleLoginCompleted(time);
        }
        
        protected void onLoginError() {
                Logger.error("[android_chat_client_adapter] login error");
                handleLoginFailed();
        }
        
        protected void onRoomJoin(BaseEvent evt) {
                Logger.verbose("[android_chat_client_adapter] chat join success");
                
                // Room variables "messages" and "notifications" are passed to native code as
                // strings, and each one defaults to "" when the room or the variable is missing.
                Room room = (Room)evt.getArguments().get("room");
                String messages = "";
                String notes = "";
                
                if (room != null) {
                        RoomVariable messages_var = room.getVariable("messages");
                        if (messages_var != null) {
                                messages = messages_var.getStringValue();
                        }
                        
                        RoomVariable notes_var = room.getVariable("notifications");
                        if (notes_var != null) {
                                notes = notes_var.getStringValue();
                        }
                }
                
                handleChatJoinCompleted(messages, notes);
        }
        

        /**
         * Serialises the named buddy's variables into a JSON object of strings. For example,
         * variables level=5 and nick=null give {"level":"5","nick":""}. An unknown buddy returns
         * "".
         */
        public String getBuddiesInfo(String name) {
            Logger.verbose("[android_chat_client_adapter] getBuddiesInfo requested "+name);
            Buddy buddy = mClient.getBuddyManager().getBuddyByName(name);
            
            String jsonString = "";
            if (buddy == null) {
                Logger.verbose("[android_chat_client_adapter] getBuddiesInfo error, no buddy for id: "+ name);
                return "";
            }
            
            try {
                JSONObject jsonObject = new JSONObject();
                Object valueObj = null;
                String valueStr = "";
                
                for (BuddyVariable buddyVar : buddy.getVariables()) {
                    valueObj = buddyVar.getValue();
                    // Every value is stored as its toString() form, so numbers and booleans reach
                    // the caller as JSON strings rather than typed values.
                    valueStr = (valueObj != null) ? valueObj.toString() : "";
                    jsonObject.put(buddyVar.getName(), valueStr);
                }
                
                jsonString = jsonObject.toString();
                Logger.verbose("[android_chat_client_adapter] getBuddiesInfo str data " + jsonString);
            } catch (Exception e) {
                Logger.error("[android_chat_client_adapter]  can't get BuddiesInfo: " + e.getMessage());
            }
            
            // Stays "" if building the JSON threw, so an empty result can mean an unknown buddy,
            // an error, or nothing at all, and a buddy with no variables gives "{}".
            return jsonString;
        }

        
        protected void onRoomJoinError(BaseEvent evt) {
                Logger.error("[android_chat_client_adapter] chat join error");
                
                Object resp = evt.getArguments().get("errorMessage");
                // A missing errorMessage argument is passed on as "" instead of null.
                String error_msg = (resp != null) ? resp.toString() : "";
                handleChatJoinFailed(error_msg);
        }
        
        protected void onPublicMessage(BaseEvent evt) {
                Logger.verbose("[android_chat_client_adapter] message received");
                
                Map<String, Object> args = evt.getArguments();
                User sender = (User)args.get("sender");
                // A null sender or message becomes "", so native code always receives two non-null
                // strings.
                String sender_name = (sender != null) ? sender.getName() : "";
                Object message = args.get("message");
                String message_str = (message != null) ? message.toString() : "";
                
                handleMessageReceived(sender_name, message_str);
        }
        
        protected void onExtensionResponse(BaseEvent evt) {
                Logger.verbose("[android_chat_client_adapter] extension response received");
                
                Map<String, Object> args = evt.getArguments();
                Object cmd = args.get("cmd");
                // params is passed to native code as it arrives and may be null.
                SFSObject params = (SFSObject)args.get("params");
                String cmd_str = (cmd != null) ? cmd.toString() : "";
                
                Logger.debug("[android_chat_client_adapter] extension response command: " + cmd_str);
                try {
                    // If params is null, the resulting exception is caught and logged, so both
                    // native handlers below still run.
                    Logger.debug("[android_chat_client_adapter] extension response params" + params.getDump());
                } catch (Exception e) {
                    Logger.error("[android_chat_client_adapter] onExtensionResponse exception: " + e.getMessage());
                }
                
                // Each extension response goes to native code twice: first as the command name
                // alone, then as the command with its params.
                handleCommandMessageReceived(cmd_str);
                handleExtensionResponse(cmd_str, params);
        }

        /**
         * Implemented in native code. isLoginCompleted supplies the login state checked by the
         * login and join guards, and the handle* methods receive every event result produced by
         * the handlers above.
         */
        public native boolean isLoginCompleted();
        public native void handleConnectionCompleted();
        public native void handleLoginCompleted(long time);
        public native void handleLoginFailed();
        public native void handleConnectionFailed();
        public native void handleConnectionLost();
        public native void handleCommandMessageReceived(String cmd);
        public native void handleExtensionResponse(String cmd, SFSObject params);
        public native void handleChatJoinCompleted(String msgs, String notes);
        public native void handleChatJoinFailed(String error_msg);
        public native void handleMessageReceived(String sender, String message);


        private SmartFox mClient;
        /**
         * Supplies the thread runner used by dispatch.
         */
        protected ACountryBase activity;
}
