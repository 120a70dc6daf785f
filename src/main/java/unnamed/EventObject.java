/*
 * Carries one UI event's data to scripts. The constructor captures the source window, the source
 * and handler element ids, the event type, the key code and two payload values. getOrSetMember
 * then exposes these as read-only members by writing into the TypedValue the caller passes in.
 */
package unnamed;

public final class EventObject implements ScriptObject {

	private PageDocument window;
	private int srcElementId;
	private int handlerElementId;
	private int keyCode;
	private int eventType;
	private int intData;
	private String stringData;

	/**
	 * Leaves all fields at their defaults: a null window, zero ids and codes, and null string
	 * data.
	 */
	public EventObject() {
	}

	public EventObject(PageDocument win, int srcElemId, int handElemId, int eventId,
			int keyId, int intData1, String string) {
		window = win;
		srcElementId = srcElemId;
		handlerElementId = handElemId;
		eventType = eventId;
		keyCode = keyId;
		intData = intData1;
		stringData = string;
	}

	/**
	 * The event has no callable methods: every name and argument list yields null.
	 */
	public final TypedValue invokeMethod(String s, TypedValue avariant[], int i, int j,
			ExecutionState xs) {
		return null;
	}

	/**
	 * op is ignored and nothing is written back. "target" is an alias of "srcElement" and
	 * "which" of "keyCode", and unknown names yield the event itself.
	 */
	public final TypedValue getOrSetMember(String member, int op, TypedValue variant) {
		if ("type".equals(member)) {
			// The numeric event type is turned into a name by PageDocument, so scripts see a
			// string rather than the raw id.
			String eventName = PageDocument.eventName(eventType);
			variant.setString(eventName);
			return variant;
		} else if ("srcElement".equals(member) || "target".equals(member)) {
			variant.setInt(srcElementId);
			return variant;
		} else if ("handlerElement".equals(member)) {
			variant.setInt(handlerElementId);
			return variant;
		} else if ("keyCode".equals(member) || "which".equals(member)) {
			variant.setInt(keyCode);
			return variant;
		} else if ("keyName".equals(member)) {
			variant.setString(ScriptString.keyName(keyCode));
			return variant;
		} else if ("intData".equals(member)) {
			variant.setInt(intData);
			return variant;
		} else if ("stringData".equals(member)) {
			variant.setString(stringData);
			return variant;
		} else if ("srcWindow".equals(member)) {
			variant.setToken(window);
			return variant;
		} else if ("srcDocument".equals(member)) {
			// Hands out the window's dom field rather than the window itself, so srcWindow and
			// srcDocument give different tokens.
			variant.setToken(window.dom);
			return variant;
		} else {
			variant.setToken(this);
			return variant;
		}
	}
}
