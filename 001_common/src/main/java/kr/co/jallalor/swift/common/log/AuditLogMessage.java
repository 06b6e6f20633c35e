/*
 * Holds the fields of one audit event, set through the full constructor or through setters, with a
 * timestamp fixed when the object is created. getAuditLogMessage renders eleven fields in a fixed
 * order, each followed by "|". For four of them a null value becomes an empty field; for the
 * others it is written as "null". Released attributes are joined with commas inside a single
 * field.
 */
package kr.co.jallalor.swift.common.log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogMessage {

	private static final String LOGGER_NAME = "SwiftAuditLog";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String DELIMITER = "|";
	/**
	 * Set when the instance is created and has no setter, so the logged time is when the object
	 * was built, not when the message was formatted.
	 */
	private Timestamp auditLoggingTime = new Timestamp(System.currentTimeMillis());
	private String entityID;
	private String userID;
	private String userIP;
	private String eventName;
	private String requesterBinding;
	private String responserBinding;
	private String messageProfile;
	private String relyingPartyID;
	private String messageID;
	/**
	 * The getter returns this same list, so callers add released attributes to it directly.
	 */
	private List<String> releasedAttributes = new ArrayList<String>();
	
	private static final Logger LOG = LoggerFactory.getLogger(AuditLogMessage.class);

	public AuditLogMessage() {}

	/**
	 * userIP is the last parameter here but is stored right after userID; callers must pass the
	 * arguments in this parameter order.
	 */
	public AuditLogMessage(String entityID, String userID, String eventName, String requesterBinding,
						   String responserBinding, String messageProfile, String relyingPartyID,
						   String messageID, String userIP) {
		setEntityID(entityID);
		setUserID(userID);
		setUserIP(userIP);
		setEventName(eventName);
		setRequesterBinding(requesterBinding);
		setResponserBinding(responserBinding);
		setMessageProfile(messageProfile);
		setRelyingPartyID(relyingPartyID);
		setMessageID(messageID);
	}

	public String getEntityID() {
		return this.entityID;
	}

	public void setEntityID(String entityID) {
		this.entityID = entityID;
	}

	public String getUserID() {
		return this.userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserIP() {
		return this.userIP;
	}

	public void setUserIP(String userIP) {
		this.userIP = userIP;
	}

	public String getEventName() {
		return this.eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getRequesterBinding() {
		return this.requesterBinding;
	}

	public void setRequesterBinding(String requesterBinding) {
		this.requesterBinding = requesterBinding;
	}

	public String getResponserBinding() {
		return this.responserBinding;
	}

	public void setResponserBinding(String responserBinding) {
		this.responserBinding = responserBinding;
	}

	public String getMessageProfile() {
		return this.messageProfile;
	}

	public void setMessageProfile(String messageProfile) {
		this.messageProfile = messageProfile;
	}

	public String getRelyingPartyID() {
		return this.relyingPartyID;
	}

	public void setRelyingPartyID(String relyingPartyID) {
		this.relyingPartyID = relyingPartyID;
	}

	public String getMessageID() {
		return this.messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public Timestamp getAuditLoggingTime() {
		return auditLoggingTime;
	}

	public List<String> getReleasedAttributes() {
		return this.releasedAttributes;
	}

	/**
	 * Fields with a null check become empty, so a null user ID gives "entity||event". Unchecked
	 * fields such as entity ID print "null".
	 */
	public String getAuditLogMessage() {
		StringBuilder auditLogMessage = new StringBuilder();

		// REG_DATE
		auditLogMessage.append(new SimpleDateFormat(DATE_FORMAT).format(getAuditLoggingTime()));
		auditLogMessage.append(DELIMITER);

		// ENTITY_ID
		auditLogMessage.append(getEntityID());
		auditLogMessage.append(DELIMITER);

		// USER_ID - Null Check
		if (getUserID() != null) {
			auditLogMessage.append(getUserID());
		}
		auditLogMessage.append(DELIMITER);

		// EVENT_NAME
		auditLogMessage.append(getEventName());
		auditLogMessage.append(DELIMITER);

		// REQUESTER_BINDING - Null Check
		if (getRequesterBinding() != null) {
			auditLogMessage.append(getRequesterBinding());
		}
		auditLogMessage.append(DELIMITER);

		// RESPONSER_BINDING - Null Check
		if (getResponserBinding() != null) {
			auditLogMessage.append(getResponserBinding());
		}
		auditLogMessage.append(DELIMITER);

		// MESSAGE_PROFILE - Null Check
		if (getMessageProfile() != null) {
			auditLogMessage.append(getMessageProfile());
		}
		auditLogMessage.append(DELIMITER);

		// RELYING_PARTY_ID
		auditLogMessage.append(getRelyingPartyID());
		auditLogMessage.append(DELIMITER);

		// MESSAGE_ID
		auditLogMessage.append(getMessageID());
		auditLogMessage.append(DELIMITER);

		// RELEASED_ATTRIBUTES - Null Check
		if (getReleasedAttributes() != null && getReleasedAttributes().size() != 0) {
			for (String attribute : getReleasedAttributes()) {
				auditLogMessage.append(attribute);
				auditLogMessage.append(",");
			}
		}
		else {
			auditLogMessage.append("null");
		}
		auditLogMessage.append(DELIMITER);
		
		// USER_IP
		auditLogMessage.append(getUserIP());
		auditLogMessage.append(DELIMITER);

		return auditLogMessage.toString();
	}
}
