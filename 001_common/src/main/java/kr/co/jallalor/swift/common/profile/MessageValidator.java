/*
 * Checks incoming SAML messages against the current time and against the configured entities:
 * validateMessageTime picks the time bounds that fit the message type and accepts only when now
 * lies inside them, while checkEntityID treats an entity as known when the configuration holds a
 * URL for it.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAML메시지를 검사하기 위한 클래스.
 *
 */
public class MessageValidator {
	private static final Logger LOG = LoggerFactory.getLogger(MessageValidator.class);
	public static boolean validateMessageTime(SAMLObject samlObject){
		boolean messageTimeFlag = false;
		Conditions conditions = null;
		if(samlObject instanceof AuthnRequest){
			AuthnRequest samlAuthnRequest = (AuthnRequest)samlObject;
			conditions = samlAuthnRequest.getConditions();
		}else if(samlObject instanceof Response){
			Response samlResponse = (Response)samlObject;
			// Only the first assertion's Conditions are checked.
			conditions = samlResponse.getAssertions().get(0).getConditions();
		}else if(samlObject instanceof LogoutRequest){
			LogoutRequest samlLogoutRequest = (LogoutRequest)samlObject;
			// A LogoutRequest has just NotOnOrAfter; when it is absent the result is false, unlike
			// Conditions, where an absent bound passes.
			DateTime notOnOrAfter = samlLogoutRequest.getNotOnOrAfter();
			if(notOnOrAfter != null)
				messageTimeFlag = notOnOrAfter.isAfterNow();
			return messageTimeFlag;
		}
		
		// No Conditions, or a message of any other type, gives false.
		if(conditions != null){
			DateTime notBefore = conditions.getNotBefore();
			DateTime notOnOrAfter = conditions.getNotOnOrAfter();
			// A missing bound counts as met, so Conditions with only NotOnOrAfter set an hour
			// ahead give true.
			boolean notBeforeFlag = true;
			boolean notOnOrAfterFlag = true;
			
			if(notBefore != null)
				notBeforeFlag = notBefore.isBeforeNow();
			if(notOnOrAfter != null)
				notOnOrAfterFlag = notOnOrAfter.isAfterNow();
			
			if(notBeforeFlag && notOnOrAfterFlag){
				messageTimeFlag = true;
			}
		}
		return messageTimeFlag;
	}
	
	/**
	 * Message의 EntityID가 있는지 여부를 체크한다.
	 * @param cm
	 * @param entityID
	 * @return
	 * @throws SwiftConfigurationException
	 */
	public static boolean checkEntityID(ConfigurationManager cm, String entityID) throws SwiftConfigurationException {
		// The entity is known only if the configuration returns a URL value for it.
		if(cm.getAgentElementValue(entityID, "URL") == null) {
			return false;
		} else {
			return true;	
		}
	}
}
