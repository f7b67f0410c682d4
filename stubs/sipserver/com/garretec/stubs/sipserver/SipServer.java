// Stand-in for the company's SIP server, which can't be had here: the registrar for the accounts in
// the backend stand-in's data file (digest challenge) and the far end of every call, on JAIN-SIP
// over UDP on loopback. Tests and the start bring it up; the backend hands out address() as sip_server.
package com.garretec.stubs.sipserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionState;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public final class SipServer {
    private static final String HOST = "127.0.0.1";
    private static final Pattern DIRECTION = Pattern.compile("a=(sendonly|recvonly|sendrecv|inactive)");

    private final Path agentsJson;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> inactive = new HashSet<>();
    private final Set<String> busy = new HashSet<>();
    private final Set<String> unanswered = new HashSet<>();
    private final Set<String> unavailable = new HashSet<>();
    private final Map<String, URI> bindings = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sip-server-timer");
        thread.setDaemon(true);
        return thread;
    });
    private int port;
    private SipStack stack;
    private SipProvider provider;
    private HeaderFactory headers;
    private MessageFactory messages;
    private AddressFactory addresses;
    /** The call in progress: its dialog, the agent's INVITE until answered, our INVITE to the agent until answered. */
    private Dialog dialog;
    private ServerTransaction ringing;
    private ClientTransaction calling;
    /** A CANCEL can't go before the agent's first provisional response; it waits for it. */
    private boolean cancelWhenRinging;

    private SipServer(Path agentsJson) {
        this.agentsJson = agentsJson;
    }

    public static SipServer start(Path agentsJson) {
        SipServer server = new SipServer(agentsJson);
        server.load();
        try {
            try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(HOST))) {
                server.port = probe.getLocalPort();
            }
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "sip-server-" + server.port);
            // The SDK stand-in's logger, which logs nothing: the stack's default one needs log4j.
            properties.setProperty("gov.nist.javax.sip.STACK_LOGGER", org.linphone.core.Core.QuietLogger.class.getName());
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
            SipFactory factory = SipFactory.getInstance();
            server.stack = factory.createSipStack(properties);
            server.headers = factory.createHeaderFactory();
            server.messages = factory.createMessageFactory();
            server.addresses = factory.createAddressFactory();
            server.provider = server.stack.createSipProvider(server.stack.createListeningPoint(HOST, server.port, "udp"));
            server.provider.addSipListener(server.listener);
        } catch (Exception e) {
            throw new IllegalStateException("SIP server failed to start", e);
        }
        return server;
    }

    public String address() {
        return HOST + ":" + port;
    }

    /** Forgets bindings, calls and the log, and reloads the accounts; the stack keeps running. */
    public synchronized void reset() {
        bindings.clear();
        unavailable.clear();
        log.clear();
        dialog = null;
        ringing = null;
        calling = null;
        cancelWhenRinging = false;
        load();
    }

    public synchronized void setPassword(String user, String password) {
        passwords.put(user, password);
    }

    /** REGISTER from the user is answered 503 Service Unavailable while down. */
    public synchronized void setUnavailable(String user, boolean down) {
        if (down) unavailable.add(user);
        else unavailable.remove(user);
    }

    public synchronized boolean isRegistered(String user) {
        return bindings.containsKey(user);
    }

    /** INVITE from the given number to the user's binding. */
    public synchronized void ringAgent(String user, String fromNumber) {
        try {
            Request invite = messages.createRequest(
                (URI) bindings.get(user).clone(),
                Request.INVITE,
                provider.getNewCallId(),
                headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(addresses.createAddress(uri(fromNumber)), Integer.toHexString(ThreadLocalRandom.current().nextInt())),
                headers.createToHeader(addresses.createAddress(uri(user)), null),
                new ArrayList<>(List.of(headers.createViaHeader(HOST, port, "udp", null))),
                headers.createMaxForwardsHeader(70));
            invite.addHeader(contact(fromNumber));
            sdp(invite, "sendrecv");
            calling = provider.getNewClientTransaction(invite);
            dialog = calling.getDialog();
            ringing = null;
            calling.sendRequest();
        } catch (Exception e) {
            throw new IllegalStateException("Can't ring " + user, e);
        }
    }

    /** BYE on the answered call, or CANCEL our INVITE that is still ringing. */
    public synchronized void hangUpFromFarEnd() {
        try {
            if (dialog != null && dialog.getState() == DialogState.CONFIRMED) {
                dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
            } else if (calling != null && calling.getState() == TransactionState.CALLING) {
                cancelWhenRinging = true;
            } else if (calling != null) {
                provider.getNewClientTransaction(calling.createCancel()).sendRequest();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't hang up", e);
        }
    }

    /** "METHOD user" per request received (user of the To header; re-INVITEs add the SDP direction), "CODE user" per final response to our INVITEs. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    public void stop() {
        timer.shutdownNow();
        stack.stop();
        SipFactory.getInstance().resetFactory();
    }

    private void load() {
        passwords.clear();
        inactive.clear();
        busy.clear();
        unanswered.clear();
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(agentsJson)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + agentsJson, e);
        }
        for (JsonElement agent : root.getAsJsonArray("agents")) {
            JsonArray accounts = agent.getAsJsonObject().getAsJsonArray("sip_accounts");
            for (JsonElement element : accounts) {
                JsonObject account = element.getAsJsonObject();
                String user = account.get("sip_username").getAsString();
                passwords.put(user, account.get("sip_password").getAsString());
                if (!"active".equals(account.get("status").getAsString())) inactive.add(user);
            }
        }
        JsonObject numbers = root.getAsJsonObject("numbers");
        numbers.getAsJsonArray("busy").forEach(number -> busy.add(number.getAsString()));
        numbers.getAsJsonArray("unanswered").forEach(number -> unanswered.add(number.getAsString()));
    }

    private synchronized void onRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        String user = toUser(request);
        try {
            if (Request.ACK.equals(method)) {
                log.add("ACK " + user);
                return;
            }
            ServerTransaction transaction = event.getServerTransaction() != null
                ? event.getServerTransaction()
                : provider.getNewServerTransaction(request);
            if (Request.REGISTER.equals(method)) {
                log.add("REGISTER " + user);
                transaction.sendResponse(register(request, user));
            } else if (Request.INVITE.equals(method) && ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null) {
                // Hold and resume: the answer mirrors the offered direction.
                Matcher offered = DIRECTION.matcher(new String(request.getRawContent(), StandardCharsets.UTF_8));
                String direction = offered.find() ? offered.group(1) : "sendrecv";
                log.add("INVITE " + user + " " + direction);
                Response ok = response(Response.OK, request);
                ok.addHeader(contact(user));
                sdp(ok, Map.of("sendonly", "recvonly", "recvonly", "sendonly").getOrDefault(direction, direction));
                transaction.sendResponse(ok);
            } else if (Request.INVITE.equals(method)) {
                // A call from an agent ends here: 100, then 180 (or 486 for a busy number) a moment later,
                // then 200 after 300 ms unless the number stays unanswered.
                log.add("INVITE " + user);
                transaction.sendResponse(messages.createResponse(Response.TRYING, request));
                ringing = transaction;
                dialog = transaction.getDialog();
                calling = null;
                timer.schedule(() -> ring(transaction, user), 200, TimeUnit.MILLISECONDS);
            } else if (Request.CANCEL.equals(method)) {
                log.add("CANCEL " + user);
                transaction.sendResponse(response(Response.OK, request));
                if (ringing != null) ringing.sendResponse(response(Response.REQUEST_TERMINATED, ringing.getRequest()));
                ringing = null;
            } else {
                log.add(method + " " + user);
                transaction.sendResponse(response(Response.OK, request));
                if (event.getDialog() == dialog) dialog = null;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't answer " + method, e);
        }
    }

    private Response register(Request request, String user) throws ParseException {
        if (unavailable.contains(user)) return response(Response.SERVICE_UNAVAILABLE, request);
        if (inactive.contains(user)) {
            Response refused = response(Response.FORBIDDEN, request);
            refused.setReasonPhrase("Account inactive");
            return refused;
        }
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (auth == null) {
            // The challenge carries only a realm and a random nonce, with no qop, algorithm or
            // opaque, so a client answering it uses the plain MD5 digest form that the check below
            // rebuilds.
            WWWAuthenticateHeader challenge = headers.createWWWAuthenticateHeader("Digest");
            challenge.setRealm("sip.example");
            challenge.setNonce(Long.toHexString(ThreadLocalRandom.current().nextLong()));
            Response unauthorized = response(Response.UNAUTHORIZED, request);
            unauthorized.addHeader(challenge);
            return unauthorized;
        }
        String password = passwords.get(user);
        String ha1 = md5(user + ":" + auth.getRealm() + ":" + password);
        // Without qop, RFC 2617 defines the response as MD5(HA1:nonce:HA2), with HA2 =
        // MD5(method:uri). The user here is taken from the To header, while the realm, nonce and
        // URI come from the client's Authorization header.
        String expected = md5(ha1 + ":" + auth.getNonce() + ":" + md5(Request.REGISTER + ":" + auth.getURI()));
        if (password == null || !expected.equals(auth.getResponse())) return response(Response.FORBIDDEN, request);
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        Response ok = response(Response.OK, request);
        // Expiry is read only from the Expires header, and any expires parameter on the Contact is
        // not looked at, although RFC 3261 lets a client set expiry per contact.
        if (request.getExpires().getExpires() == 0) {
            bindings.remove(user);
        } else {
            // Each user holds a single binding that a later REGISTER replaces, and it lasts until
            // an Expires of 0 or reset(), with no timer. A registrar under RFC 3261 keeps several
            // contacts per address of record and drops each one once its expiry passes.
            bindings.put(user, contact.getAddress().getURI());
            ok.addHeader(contact);
        }
        return ok;
    }

    private synchronized void ring(ServerTransaction transaction, String user) {
        if (transaction != ringing) return;
        try {
            if (busy.contains(user)) {
                ringing = null;
                transaction.sendResponse(response(Response.BUSY_HERE, transaction.getRequest()));
                return;
            }
            Response ringingResponse = response(Response.RINGING, transaction.getRequest());
            ringingResponse.addHeader(contact(user));
            transaction.sendResponse(ringingResponse);
            if (!unanswered.contains(user)) timer.schedule(() -> answer(transaction, user), 300, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Can't ring back", e);
        }
    }

    private synchronized void answer(ServerTransaction transaction, String user) {
        if (transaction != ringing) return;
        ringing = null;
        try {
            Response ok = response(Response.OK, transaction.getRequest());
            ok.addHeader(contact(user));
            sdp(ok, "sendrecv");
            transaction.sendResponse(ok);
        } catch (Exception e) {
            throw new IllegalStateException("Can't answer", e);
        }
    }

    private synchronized void onResponse(ResponseEvent event) {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        if (event.getClientTransaction() == null || !Request.INVITE.equals(cseq.getMethod())) return;
        try {
            if (code < 200) {
                if (cancelWhenRinging && event.getClientTransaction() == calling) provider.getNewClientTransaction(calling.createCancel()).sendRequest();
                cancelWhenRinging = false;
                return;
            }
            log.add(code + " " + toUser(response));
            if (code < 300) event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
            // A late answer to an earlier call leaves the call in progress alone.
            if (event.getClientTransaction() == calling) {
                calling = null;
                dialog = code < 300 ? event.getDialog() : null;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't acknowledge", e);
        }
    }

    /** The To tag follows from the Call-ID, so every response of a call carries the same. */
    private Response response(int code, Request request) throws ParseException {
        Response response = messages.createResponse(code, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null) to.setTag(Integer.toHexString(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId().hashCode()));
        return response;
    }

    private SipURI uri(String user) throws ParseException {
        SipURI uri = addresses.createSipURI(user, HOST);
        uri.setPort(port);
        return uri;
    }

    private ContactHeader contact(String user) throws ParseException {
        return headers.createContactHeader(addresses.createAddress(uri(user)));
    }

    private void sdp(Message message, String direction) throws ParseException {
        // No RTP is ever sent or received here: the body only names PCMU on the discard port 9, so
        // that the other side has an offer or answer to read and the direction to act on.
        String body = "v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n"
            + "m=audio 9 RTP/AVP 0\r\na=" + direction + "\r\n";
        message.setContent(body, headers.createContentTypeHeader("application", "sdp"));
    }

    private static String toUser(Message message) {
        return ((SipURI) ((ToHeader) message.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private final SipListener listener = new SipListener() {
        public void processRequest(RequestEvent event) {
            onRequest(event);
        }

        public void processResponse(ResponseEvent event) {
            onResponse(event);
        }

        public void processTimeout(TimeoutEvent event) {
        }

        public void processIOException(IOExceptionEvent event) {
        }

        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        public void processDialogTerminated(DialogTerminatedEvent event) {
        }
    };
}
