/*
 * Runs one EAP conversation carried inside RADIUS Access-Requests. accessRequest parses the
 * EAP-Message from the request, and handshake either creates the authenticator on the first round
 * or passes the message to it. The resulting EAP code becomes an Access-Challenge, an
 * Access-Accept with MPPE keys, or an Access-Reject. Authenticators call checkPacket at the start
 * of each round; it checks and advances the shared identifier, replays the last response on a
 * retransmission, and moves the action state.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Random;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.MSUtils;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;

public class EAPSession<N extends Nas<?, ?, ?>, P> extends RadiusSession<N, P> {
	private final static Logger logger = Logger.getLogger(EAPSession.class);

	/**
	 * Sentinel with code 0: processAccessRequest returns at once for it, keeping the response that
	 * checkPacket copied in.
	 */
	private final static EAPMessage nullEAPMessage = new EAPMessage((byte) 0, (byte) 0, (byte) 0, null);
	/**
	 * Identifier the next client EAP response must carry; checkPacket increments it after each
	 * accepted round, and it wraps as a byte, 127 to -128.
	 */
	public byte identifier;
	protected EAPAuthenticator<N, P> authenticator;
	public Action action = Action.identity;
	/**
	 * State to restore once the client answers a notification.
	 */
	private Action previous;
	/**
	 * Reference to the response of the last accepted round; it is filled in later by
	 * processAccessRequest and replayed when the client retransmits.
	 */
	private RadiusPacket lastResponsePacket;
	protected RadiusPacket acceptPacket;
	private static Random random = new SecureRandom();

	/**
	 * Sixteen SecureRandom bytes passed to the superclass as the session state.
	 */
	private static byte[] newState() {
		byte[] result = new byte[16];
		random.nextBytes(result);
		return result;
	}

	public EAPSession(String userName, RadiusAttribute.RadiusAttributeString userNameAttribute, P sessionParams) {
		super(newState(), userName, userNameAttribute, sessionParams);
	}

	/**
	 * @param nas
	 * @param request
	 * @param response
	 */
	@Override
	public boolean checkPassword(N nas, RadiusPacket request, RadiusPacket response, String openPassw, byte[] secret) {
		return authenticator.checkPassword(request, response, openPassw, secret);
	}

	/**
	 * @param processor
	 * @param nas
	 * @param request
	 * @param response
	 */
	@Override
	public void accessRequest(RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, int log_record_id) {
		processAccessRequest(processor, nas, request, response, con, conSlave, log_record_id);
		if (logger.isTraceEnabled())
			logger.trace(new StringBuilder("EAP session state: ").append(action).toString());
	}

	private void processAccessRequest(RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, int log_record_id) {
		EAPMessage eap = EAPMessage.newEAPMessage(request);
		EAPMessage result = null;
		// Defaults to failure, so an SSLException from handshake leads to a reject, since result
		// stays null.
		int code = EAPMessage.CODE_FAILURE;
		try {
			result = handshake(eap, processor, nas, request, response, con, conSlave, log_record_id);
			code = result.code;
		} catch (SSLException e1) {
			logger.error(e1.getMessage(), e1);
		}
		// 79 - EAP-Message attribute
		switch (code) {
		case 0:
			return;
		case EAPMessage.CODE_REQUEST:
			// A further request from the server is split into EAP-Message attributes and sent as a
			// challenge.
			response.setAttributes(-1, 79, result.toRadiusAttributes());
			response.setCode(RadiusPacket.ACCESS_CHALLENGE);
			break;
		case EAPMessage.CODE_SUCCESS:
			response.setAttribute(userNameAttribute);
			// Four-byte EAP Success: code, the client's identifier, and a big-endian length of 4
			// (bs[2] stays 0).
			byte[] bs = new byte[4];
			bs[0] = EAPMessage.CODE_SUCCESS;
			bs[1] = eap.identifier;
			bs[3] = 4;
			response.setByteAttribute(-1, 79, bs);
			// Attribute 24 (State) is dropped from the accept.
			response.removeAttributes(-1, 24);
			byte[][] keys = authenticator.getMppeKeys();
			if (keys != null)
				try {
					// Called with keys[1] before keys[0] as the authenticator returns them.
					MSUtils.addMppeKeys(request, response, keys[1], keys[0], nas.getSecret(), false);
				} catch (NoSuchAlgorithmException e) {
					logger.error(e.getMessage(), e);
				}
			response.setCode(RadiusPacket.ACCESS_ACCEPT);
			break;
		// Covers CODE_FAILURE and any other code.
		default: // FAILURE
			response.setAttribute(userNameAttribute);
			bs = new byte[4];
			bs[0] = EAPMessage.CODE_FAILURE;
			bs[1] = eap.identifier;
			bs[3] = 4;
			response.setByteAttribute(-1, 79, bs);
			response.setCode(RadiusPacket.ACCESS_REJECT);
		}
	}

	private EAPMessage handshake(EAPMessage eap, RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, int log_record_id)
			throws SSLException {
		// first message of the session: either a NAK or the start of PEAP
		if (authenticator == null)
			switch (eap.type) {
			case EAPMessage.TYPE_NAK:
				logger.debug("Recieve NAK");
				return rejectWithNotify(response, "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043f\u043e\u0434\u043b\u0438\u043d\u043d\u043e\u0441\u0442\u0438: \u0442\u0438\u043f EAP: \u0417\u0430\u0449\u0438\u0449\u0435\u043d\u043d\u044b\u0435 EAP (PEAP)");
			default:
				try {
					authenticator = new EAPPEAPAuthenticator0<>(this);
					return authenticator.start();
				} catch (IllegalStateException e) {
					// An IllegalStateException from building or starting the authenticator is
					// treated as EAP being disabled.
					logger.warn("EAP is not enabled");
					return reject();
				}
			}
		// Notification responses also go to the authenticator, so a notify round can be closed by
		// checkPacket.
		if (eap.type == authenticator.getAuthentificatorType() || eap.type == EAPMessage.TYPE_NOTIFICATION)
			return authenticator.authenticate(eap, this, processor, nas, request, response, con, conSlave, log_record_id);
		else if (eap.type == EAPMessage.TYPE_NAK) {
			logger.debug("Recieve NAK");
			return rejectWithNotify(response, "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043f\u043e\u0434\u043b\u0438\u043d\u043d\u043e\u0441\u0442\u0438: \u0442\u0438\u043f EAP: \u0417\u0430\u0449\u0438\u0449\u0435\u043d\u043d\u044b\u0435 EAP (PEAP)");
		} else
			return reject();
	}

	public final EAPMessage reject() {
		// Type 0 is used when no authenticator exists yet.
		return new EAPMessage(EAPMessage.CODE_FAILURE, identifier, authenticator != null ? authenticator.getAuthentificatorType() : 0, null);
	}

	public final void rejecting() {
		// Only changes state; the next checkPacket returns reject().
		action = Action.rejectingWithErrorCode;
	}

	public final EAPMessage accept() {
		return new EAPMessage(EAPMessage.CODE_SUCCESS, identifier, authenticator.getAuthentificatorType(), null);
	}

	/**
	 * Using this instead of reject() to tell the rejected user the reason.
	 * 
	 * @param message
	 */
	public final EAPMessage rejectWithNotify(RadiusPacket response, String message) {
		// Sends an EAP Notification request whose text is encoded in cp1251 and sets action to
		// notify with previous set to rejecting, so the client's reply makes checkPacket return
		// reject(). A null message or a failed encoding gives an immediate failure instead.
		if (message != null)
			try {
				action = Action.notify;
				previous = Action.rejecting;
				return new EAPMessage(EAPMessage.CODE_REQUEST, identifier, EAPMessage.TYPE_NOTIFICATION, ByteBuffer.wrap(message.getBytes("cp1251")));
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		action = Action.rejecting;
		return new EAPMessage(EAPMessage.CODE_FAILURE, identifier, EAPMessage.TYPE_NOTIFICATION, null);
	}

	/**
	 * Returns null when the caller should go on with the round, or a message to send as is.
	 */
	public final EAPMessage checkPacket(EAPMessage eap, RadiusPacket response) {
		if (eap.identifier != identifier) {
			// retransmission of the previous packet: repeat the last response
			if (eap.identifier == (byte) (identifier - 1) && lastResponsePacket != null) {
				response.fromPacket(lastResponsePacket);
				// Code 0 makes processAccessRequest return without touching the replayed response.
				return nullEAPMessage;
			} else {
				logger.warn("EAP identifier fault");
				return reject();
			}
		}
		lastResponsePacket = response;
		identifier++;
		if (action == Action.notify)
			action = previous;
		switch (action) {
		case identity:
			// The identity step needs at least two data bytes before handshaking starts.
			if (eap.getData().remaining() < 2)
				return reject();
			action = Action.handshaking;
			break;
		case rejectingWithErrorCode:
		case rejecting:
			return reject();
		case accepting:
			return accept();
		// handshaking, handshaking_waitnext and messaging let the caller continue.
		default:
		}
		return null;
	}

	public static enum Action {
		/**
		 * Conversation states held in action; notify is never read directly, since checkPacket
		 * replaces it with previous.
		 */
		identity, handshaking, handshaking_waitnext, notify, messaging, rejectingWithErrorCode, rejecting, accepting
	};
}
