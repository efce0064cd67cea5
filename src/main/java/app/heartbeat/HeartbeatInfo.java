/*
 * Declares a lookup from an SDK name to a heartbeat kind; COMBINED's code 3 equals SDK's 1 plus
 * GLOBAL's 2.
 */
package app.heartbeat;

public interface HeartbeatInfo {

	enum HeartbeatType {
		NONE(0), SDK(1), GLOBAL(2), COMBINED(3);

		private final int code;

		HeartbeatType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	HeartbeatType getHeartbeatType(String sdkName);
}
