// Stand-in for the SIP SDK's Core. The SDK is served by no registry here, and there is no audio
// device, so this does the SIP signalling the app relies on through JAIN-SIP on loopback (REGISTER
// with digest, INVITE, CANCEL, BYE, re-INVITE for hold) and carries no media. Listener callbacks
// are posted to the Android main looper, as the SDK's auto-iterate delivers them.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import gov.nist.core.StackLogger;
import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;
import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public final class Core {
    private static final String HOST = "127.0.0.1";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private Account defaultAccount;
    private Call currentCall;
    /**
     * The value is only stored, and with no audio nothing reads it, whereas in the SDK turning the
     * mic off silences capture on every call.
     */
    private boolean micEnabled = true;
    private int port;
    private SipProvider provider;
    private HeaderFactory headers;
    private MessageFactory messages;
    private AuthenticationHelper authHelper;

    Core() {
    }

    /** Callbacks always come on the main looper. */
    public void setAutoIterateEnabled(boolean enabled) {
    }

    /** Loopback is always reachable. */
    public void setNetworkReachable(boolean reachable) {
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    /** Opens a SIP stack on a free loopback port (JAIN-SIP refuses port 0). */
    public void start() {
        try {
            try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(HOST))) {
                port = probe.getLocalPort();
            }
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "core-" + port);
            properties.setProperty("gov.nist.javax.sip.STACK_LOGGER", QuietLogger.class.getName());
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
            SipFactory factory = SipFactory.getInstance();
            SipStack stack = factory.createSipStack(properties);
            headers = factory.createHeaderFactory();
            messages = factory.createMessageFactory();
            authHelper = ((SipStackExt) stack).getAuthenticationHelper(this::credentials, headers);
            provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, "udp"));
            provider.addSipListener(sipListener);
        } catch (Exception e) {
            throw new IllegalStateException("SIP stack failed to start: " + e.getMessage(), e);
        }
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    public AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void removeAuthInfo(AuthInfo info) {
        authInfos.remove(info);
    }

    public AudioDevice[] getAudioDevices() {
        return new AudioDevice[] {new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker)};
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(params);
    }

    /** With registration on, sends REGISTER to the server address and reports Progress, then Ok or Failed. */
    public void addAccount(Account account) {
        accounts.add(account);
        if (!account.params.registerEnabled) return;
        String username = account.params.getIdentityAddress().getUsername();
        // Credentials are matched on the username alone and fixed here, so an AuthInfo added after
        // the account is never used; the SDK looks credentials up, by realm and domain too, when a
        // challenge arrives.
        account.auth = authInfos.stream().filter(info -> info.username.equals(username)).findFirst().orElse(null);
        register(account, 3600);
        registrationState(account, RegistrationState.Progress, "Registration in progress");
    }

    /** Unregisters (Expires 0). Cleared is posted, so it comes after the caller has moved on. */
    public void removeAccount(Account account) {
        if (!accounts.remove(account)) return;
        if (account.registered) register(account, 0);
        main.post(() -> {
            for (CoreListenerStub listener : listeners) {
                listener.onAccountRegistrationStateChanged(this, account, RegistrationState.Cleared, "Unregistered");
            }
        });
    }

    public void clearAccounts() {
        for (Account account : new ArrayList<>(accounts)) removeAccount(account);
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    /** sip:number@ the default account's domain. */
    public Address interpretUrl(String number) {
        // The number always goes into the user part with no dial-plan handling, so a full sip:
        // address is not recognised as it is in the SDK. Without a default account this throws
        // NullPointerException.
        return Factory.instance().createAddress("sip:" + number + "@" + defaultAccount.params.getIdentityAddress().uri.getHost());
    }

    public CallParams createCallParams(Call call) {
        return new CallParams();
    }

    public Call inviteAddress(Address address) {
        return inviteAddressWithParams(address, null);
    }

    /** Sends INVITE through the default account's server; null when it can't be sent. */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        try {
            Request invite = request(Request.INVITE, address.uri, defaultAccount.params.getIdentityAddress(), address);
            SipURI route = serverUri(defaultAccount);
            route.setLrParam();
            invite.addHeader(headers.createRouteHeader(Factory.instance().addresses.createAddress(route)));
            sdp(invite, "sendrecv");
            Call call = new Call(this, callId(invite), address, false);
            call.params = params;
            call.invite = send(invite, call);
            call.dialog = call.invite.getDialog();
            currentCall = call;
            callState(call, Call.State.OutgoingInit, "Starting outgoing call");
            callState(call, Call.State.OutgoingProgress, "Outgoing call in progress");
            return call;
        } catch (ParseException | InvalidArgumentException | SipException e) {
            return null;
        }
    }

    public void terminateAllCalls() {
        if (currentCall != null) terminate(currentCall);
    }

    int answer(Call call) {
        try {
            // The answer carries the fixed SDP and ignores the CallParams given to
            // acceptWithParams, apart from the record file that Call keeps, while the SDK applies
            // those parameters to the call.
            Response ok = response(Response.OK, call.serverInvite.getRequest());
            ok.addHeader(contact(localUser(call)));
            sdp(ok, "sendrecv");
            call.serverInvite.sendResponse(ok);
            call.answered = true;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    void decline(Call call) {
        try {
            // This is always 603 Decline, whatever Reason the Call was given.
            call.serverInvite.sendResponse(response(Response.DECLINE, call.serverInvite.getRequest()));
        } catch (Exception ignored) {
            // The server has already ended the transaction.
        }
        end(call, Call.State.End, "Call declined");
    }

    /** CANCEL before the answer, BYE after it; an incoming call that is still ringing is declined. */
    void terminate(Call call) {
        if (call.released) return;
        if (call.incoming && !call.answered) {
            decline(call);
            return;
        }
        try {
            if (call.answered) {
                call.dialog.sendRequest(provider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
            } else {
                provider.getNewClientTransaction(call.invite.createCancel()).sendRequest();
            }
        } catch (SipException ignored) {
            // Nothing more can be sent for this call.
        }
        end(call, Call.State.End, "Call terminated");
    }

    /** Pause and resume: a re-INVITE with the given SDP direction. */
    void reinvite(Call call, String direction, Call.State now, Call.State afterAnswer) {
        try {
            Request invite = call.dialog.createRequest(Request.INVITE);
            invite.addHeader(contact(localUser(call)));
            sdp(invite, direction);
            ClientTransaction transaction = provider.getNewClientTransaction(invite);
            transaction.setApplicationData(call);
            call.afterAnswer = afterAnswer;
            call.dialog.sendRequest(transaction);
            callState(call, now, "");
        } catch (ParseException | SipException ignored) {
            // The call stays as it is.
        }
    }

    private void register(Account account, int expires) {
        try {
            Address identity = account.params.getIdentityAddress();
            Request register = request(Request.REGISTER, serverUri(account), identity, identity);
            register.addHeader(headers.createExpiresHeader(expires));
            account.challenges = 0;
            send(register, account);
        } catch (Exception e) {
            registrationState(account, RegistrationState.Failed, String.valueOf(e.getMessage()));
        }
    }

    private void onResponse(ResponseEvent event) {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        Object owner = event.getClientTransaction().getApplicationData();
        try {
            if (owner instanceof Account) {
                Account account = (Account) owner;
                // A removed account's REGISTER is left unanswered; only its unREGISTER goes on.
                if (!accounts.contains(account) && event.getClientTransaction().getRequest().getExpires().getExpires() > 0) return;
                // One answer to a challenge per REGISTER: a second challenge means wrong credentials.
                if ((code == 401 || code == 407) && account.auth != null && account.challenges++ == 0) {
                    ClientTransaction retry = authHelper.handleChallenge(response, event.getClientTransaction(), provider, 5);
                    retry.setApplicationData(account);
                    retry.sendRequest();
                } else if (code >= 200 && code < 300) {
                    account.registered = true;
                    registrationState(account, RegistrationState.Ok, "Registration successful");
                } else if (code >= 300) {
                    failed(account, response.getReasonPhrase());
                }
            } else if (owner instanceof Call && !((Call) owner).released) {
                Call call = (Call) owner;
                // A 183 is shown as OutgoingRinging here; the SDK has an OutgoingEarlyMedia state
                // for it, which this Call.State lacks.
                if (code == 180 || code == 183) {
                    if (!call.answered) callState(call, Call.State.OutgoingRinging, "Remote ringing");
                } else if (code >= 200 && code < 300) {
                    long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
                    call.dialog = event.getDialog();
                    call.dialog.sendAck(call.dialog.createAck(cseq));
                    call.answered = true;
                    callState(call, call.afterAnswer, "");
                } else if (code >= 300) {
                    failed(call, response.getReasonPhrase());
                }
            }
        } catch (Exception e) {
            failed(owner, String.valueOf(e.getMessage()));
        }
    }

    private void failed(Object owner, String reason) {
        if (owner instanceof Account) {
            registrationState((Account) owner, RegistrationState.Failed, reason);
        } else if (owner instanceof Call && !((Call) owner).answered && !((Call) owner).released) {
            end((Call) owner, Call.State.Error, reason);
        }
    }

    private void onRequest(RequestEvent event) {
        Request request = event.getRequest();
        // A request is matched against the current call alone, while the SDK keeps a list of
        // calls.
        Call call = currentCall != null && currentCall.callLog.getCallId().equals(callId(request)) ? currentCall : null;
        try {
            if (Request.ACK.equals(request.getMethod())) {
                if (call != null && call.answered) callState(call, Call.State.StreamsRunning, "");
                return;
            }
            ServerTransaction transaction = event.getServerTransaction() != null
                ? event.getServerTransaction()
                : provider.getNewServerTransaction(request);
            // Every INVITE becomes a new incoming call that replaces the current one, and that
            // includes a re-INVITE inside the current call. So PausedByRemote is never reported,
            // unlike in the SDK.
            if (Request.INVITE.equals(request.getMethod())) {
                URI from = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI();
                Call incoming = new Call(this, callId(request), new Address((SipURI) from), true);
                incoming.serverInvite = transaction;
                transaction.sendResponse(response(Response.RINGING, request));
                incoming.dialog = transaction.getDialog();
                currentCall = incoming;
                callState(incoming, Call.State.IncomingReceived, "Incoming call");
                return;
            }
            // BYE or CANCEL: 200, and for a CANCEL 487 to the INVITE that it ends.
            transaction.sendResponse(response(Response.OK, request));
            if (call != null && Request.CANCEL.equals(request.getMethod())) {
                call.serverInvite.sendResponse(response(Response.REQUEST_TERMINATED, call.serverInvite.getRequest()));
            }
            if (call != null && !call.released) end(call, Call.State.End, "Call ended");
        } catch (Exception ignored) {
            // A request that can't be answered is left to the far end's retransmissions.
        }
    }

    private void end(Call call, Call.State state, String message) {
        call.released = true;
        if (currentCall == call) currentCall = null;
        callState(call, state, message);
        callState(call, Call.State.Released, "Call released");
    }

    private Request request(String method, URI target, Address from, Address to) throws ParseException, InvalidArgumentException {
        AddressFactory addresses = Factory.instance().addresses;
        Request request = messages.createRequest(
            target,
            method,
            provider.getNewCallId(),
            headers.createCSeqHeader(1L, method),
            headers.createFromHeader(addresses.createAddress(from.getDisplayName(), from.uri), tag()),
            headers.createToHeader(addresses.createAddress(to.uri), null),
            new ArrayList<>(List.of(headers.createViaHeader(HOST, port, "udp", null))),
            headers.createMaxForwardsHeader(70));
        request.addHeader(contact(from.getUsername()));
        return request;
    }

    /** The response's To tag follows from the Call-ID, so every response of a call carries the same. */
    private Response response(int code, Request request) throws ParseException {
        Response response = messages.createResponse(code, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null) to.setTag(Integer.toHexString(callId(request).hashCode()));
        return response;
    }

    private ContactHeader contact(String user) throws ParseException {
        AddressFactory addresses = Factory.instance().addresses;
        SipURI uri = addresses.createSipURI(user, HOST);
        uri.setPort(port);
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    private void sdp(Message message, String direction) throws ParseException {
        String body = "v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n"
            + "m=audio 9 RTP/AVP 0\r\na=" + direction + "\r\n";
        message.setContent(body, headers.createContentTypeHeader("application", "sdp"));
    }

    /** The stand-in speaks UDP only; the server address's transport is kept as state. */
    private SipURI serverUri(Account account) {
        return (SipURI) account.params.getServerAddress().uri.clone();
    }

    private ClientTransaction send(Request request, Object owner) throws SipException {
        ClientTransaction transaction = provider.getNewClientTransaction(request);
        transaction.setApplicationData(owner);
        transaction.sendRequest();
        return transaction;
    }

    private UserCredentials credentials(ClientTransaction transaction, String realm) {
        // The realm is echoed back as the domain and not checked against the AuthInfo, unlike the
        // SDK, which picks credentials by realm.
        AuthInfo auth = ((Account) transaction.getApplicationData()).auth;
        return new UserCredentials() {
            public String getUserName() {
                return auth.username;
            }

            public String getPassword() {
                return auth.password;
            }

            public String getSipDomain() {
                return realm;
            }
        };
    }

    private static String localUser(Call call) {
        return ((SipURI) call.dialog.getLocalParty().getURI()).getUser();
    }

    private static String callId(Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static String tag() {
        return Integer.toHexString(ThreadLocalRandom.current().nextInt());
    }

    private void callState(Call call, Call.State state, String message) {
        main.post(() -> {
            for (CoreListenerStub listener : listeners) listener.onCallStateChanged(this, call, state, message);
        });
    }

    /** Posted, and dropped if the account has been removed by then. */
    private void registrationState(Account account, RegistrationState state, String message) {
        main.post(() -> {
            if (!accounts.contains(account)) return;
            for (CoreListenerStub listener : listeners) {
                listener.onAccountRegistrationStateChanged(this, account, state, message);
            }
        });
    }

    /** SIP events come on the stack's thread and are handled on the main looper. */
    private final SipListener sipListener = new SipListener() {
        public void processRequest(RequestEvent event) {
            main.post(() -> onRequest(event));
        }

        public void processResponse(ResponseEvent event) {
            // A 200 retransmitted after its transaction ended comes without one; the ACK was sent.
            if (event.getClientTransaction() != null) main.post(() -> onResponse(event));
        }

        public void processTimeout(TimeoutEvent event) {
            if (!event.isServerTransaction()) {
                main.post(() -> failed(event.getClientTransaction().getApplicationData(), "Request Timeout"));
            }
        }

        public void processIOException(IOExceptionEvent event) {
        }

        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        public void processDialogTerminated(DialogTerminatedEvent event) {
        }
    };

    /** The stack's default logger needs log4j; the stand-in logs nothing. The stack loads it by name. */
    public static final class QuietLogger implements StackLogger {
        public void logStackTrace() {
        }

        public void logStackTrace(int traceLevel) {
        }

        public int getLineCount() {
            return 0;
        }

        public void logException(Throwable ex) {
        }

        public void logDebug(String message) {
        }

        public void logDebug(String message, Exception ex) {
        }

        public void logTrace(String message) {
        }

        public void logFatalError(String message) {
        }

        public void logError(String message) {
        }

        public boolean isLoggingEnabled() {
            return false;
        }

        public boolean isLoggingEnabled(int logLevel) {
            return false;
        }

        public void logError(String message, Exception ex) {
        }

        public void logWarning(String message) {
        }

        public void logInfo(String message) {
        }

        public void disableLogging() {
        }

        public void enableLogging() {
        }

        public void setBuildTimeStamp(String buildTimeStamp) {
        }

        public void setStackProperties(Properties stackProperties) {
        }

        public String getLoggerName() {
            return "quiet";
        }
    }
}
