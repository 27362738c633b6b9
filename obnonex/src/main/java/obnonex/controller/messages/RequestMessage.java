/*
 * Base class for controller request messages that turn themselves into JSON bytes through
 * JsonMessagesTranslator and always report JSON as their media type. Subclasses call the two
 * protected helpers to add ArmrInfo versions and models to either a JSON object or a readable
 * string. Both helpers add nothing when the info is null.
 */
package obnonex.controller.messages;

import java.util.Arrays;

import com.obnonex.json.simple.JSONAware;
import com.obnonex.json.simple.JSONObject;

import obnonex.ArmrInfo;
import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.MediaType;
import obnonex.utils.StringUtils;

/**
 * Represents Controller REST API Messages
 */
public abstract class RequestMessage implements JSONAware, SerializableToByteArray {

	public byte[] getBytes() {
		return JsonMessagesTranslator.mapRequestMessageToJsonAsBytes(this);
	}

	public MediaType getMediaType() {
		return MediaType.APPLICATION_JSON;
	}

	protected void writeArmrInfo(JSONObject json, ArmrInfo armrInfo) {
		if (armrInfo == null) {
			return;
		}
		json.put("armrVersion", ArmrInfo.toString(armrInfo.getVersions()));
		// A null models array is stored as JSON null rather than as an empty list.
		json.put("armrModels", armrInfo.getModels() == null ? null : Arrays.asList(armrInfo.getModels()));
	}

	protected void appendArmrInfo(StringBuilder message, ArmrInfo armrInfo) {
		if (armrInfo == null) {
			return;
		}
		message.append(", armrVersion: ").append(ArmrInfo.toString(armrInfo.getVersions()))
			.append(", armrModels: ").append(StringUtils.join(armrInfo.getModels(), ","));
	}

}
