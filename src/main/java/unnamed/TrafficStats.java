package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

import jimm.AppRoot;

/**
 * The counters live in static fields. The constructor loads them from the record store "traffic",
 * and save writes them back.
 */
public final class TrafficStats {
	public static int sessionBytes;
	public static int totalBytes;
	public static Date sessionStart;
	private static Date lastReset;
	public static int extraBytes;
	private static int dailyBytes;

	public TrafficStats() {
		sessionBytes = 0;
		extraBytes = 0;
		// This value stays in place unless a saved record replaces it. It lies on a different day
		// from any current date, so the first counted traffic adds the daily charge.
		lastReset = new Date(1L);
		dailyBytes = 0;
		sessionStart = new Date();

		RecordStore rs = null;
		try {
			byte[] rec;
			ByteArrayInputStream is;
			DataInputStream dis;

			// Record 2 layout, matching save: int total bytes, long session start, long last
			// reset, int read into extraBytes.
			rs = RecordStore.openRecordStore("traffic", false);
			rec = rs.getRecord(2);
			is = new ByteArrayInputStream(rec);
			dis = new DataInputStream(is);

			totalBytes = dis.readInt();
			sessionStart.setTime(dis.readLong());
			lastReset.setTime(dis.readLong());
			extraBytes = dis.readInt();

			try {
				is.close();
				dis.close();
			} catch (Exception e) {
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			closeQuietly(rs);
			sessionStart.setTime(new Date().getTime());
			totalBytes = 0;
		}
	}

	public static void refreshScreen() {
		Object scr = AppRoot.getCurrentScreen();
		if (scr instanceof Refreshable) {
			((Refreshable) scr).refresh(false);
		}
	}

	public static void save() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream s1;
			DataOutputStream s2;
			byte[] rec;

			rs = RecordStore.openRecordStore("traffic", true);

			// setRecord needs records 1 and 2 to exist, so empty records are added until there are
			// three.
			while (rs.getNumRecords() < 3) {
				rs.addRecord(null, 0, 0);
			}
			s1 = new ByteArrayOutputStream();
			s2 = new DataOutputStream(s1);
			s2.writeUTF("0.90");
			rec = s1.toByteArray();
			rs.setRecord(1, rec, 0, rec.length);

			s1 = new ByteArrayOutputStream();
			s2 = new DataOutputStream(s1);
			// Session bytes are folded into the total. The stored cost includes extraBytes, so
			// after reload it carries into the next calcCost(false).
			s2.writeInt(totalBytes + sessionBytes);
			s2.writeLong(sessionStart.getTime());
			s2.writeLong(lastReset.getTime());
			s2.writeInt(calcCost(false));
			rec = s1.toByteArray();
			rs.setRecord(2, rec, 0, rec.length);

			rs.closeRecordStore();
		} catch (Throwable e) {
			closeQuietly(rs);
			throw sneakyThrow(e);
		}
	}

	private static void closeQuietly(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Codes 1x describe this session and 2x the total. A last digit of 1 gives bytes, 2 gives
	 * whole kilobytes, and 3 gives the cost. Code 4 formats sessionStart as dd.MM.yyyy HH:mm,
	 * where month field 2 is 0-based. Other codes return "".
	 */
	public static String format(int type) {
		String ret = "";
		Calendar cDate = Calendar.getInstance();
		cDate.setTime(sessionStart);
		switch (type) {
			case 21:
				ret = new StringBuffer().append(totalBytes + sessionBytes).append(" ").append(Strings.get(572)).toString();
				break;

			case 22:
				ret = new StringBuffer().append((totalBytes + sessionBytes) / 1024).append(" ").append(Strings.get(119)).toString();
				break;

			case 23:
				ret = new StringBuffer().append(formatPrice(calcCost(false))).append(" ").append(Settings.getString(6)).toString();
				break;

			case 11:
				ret = new StringBuffer().append(sessionBytes).append(" ").append(Strings.get(572)).toString();
				break;

			case 12:
				ret = new StringBuffer().append(sessionBytes / 1024).append(" ").append(Strings.get(119)).toString();
				break;

			case 13:
				ret = new StringBuffer().append(formatPrice(calcCost(true))).append(" ").append(Settings.getString(6)).toString();
				break;

			case 4:
				ret = new StringBuffer().append(Codec.pad2(cDate.get(5))).append(".").append(Codec.pad2(cDate.get(2) + 1)).append(".").append(cDate.get(1)).append(" ").append(Codec.pad2(cDate.get(11))).append(":").append(Codec.pad2(cDate.get(12))).toString();
				break;
		}
		return ret;
	}

	/**
	 * The amount is in 1/100000 units. The fraction is padded to five digits, then trailing zeros
	 * are cut down to two digits. Examples: 123450 gives "1.2345", 5 gives "0.00005", 100000 gives
	 * "1.00".
	 */
	public static String formatPrice(int i) {
		String price = "";
		try {
			if (i != 0) {
				price = new StringBuffer().append(Integer.toString(i / 100000)).append(".").toString();
				String sec = Integer.toString(i % 100000);
				for (; sec.length() != 5; sec = new StringBuffer(String.valueOf("0")).append(sec).toString()) {
				}
				for (; sec.endsWith("0") && sec.length() > 2; sec = sec.substring(0, sec.length() - 1)) {
				}
				price = new StringBuffer(String.valueOf(price)).append(sec).toString();
			} else {
				price = new String("0.00");
			}
		} catch (Exception e) {
			price = new String("0.00");
		}
		return price;
	}

	/**
	 * Each started block of kb bytes costs prc. With kb=1024 and 1500 bytes, 1500/1024+1 = 2
	 * blocks. A kb of 0 throws ArithmeticException once bytes are counted.
	 */
	private static int calcCost(boolean currentSession) {
		int cost = 0;
		int prc = Settings.getInt(70);
		int kb = Settings.getInt(72);
		if (currentSession) {
			if (sessionBytes != 0) {
				cost = (sessionBytes / kb + 1) * prc;
			} else {
				cost = 0;
			}
		} else {
			if (sessionBytes != 0) {
				cost = (sessionBytes / kb + 1) * prc + extraBytes;
			} else {
				cost = extraBytes;
			}
		}
		Calendar current = Calendar.getInstance();
		Calendar stored = Calendar.getInstance();
		current.setTime(new Date());
		stored.setTime(lastReset);
		boolean sameDay = (current.get(5) == stored.get(5))
				&& (current.get(2) == stored.get(2))
				&& (current.get(1) == stored.get(1));
		// Setting 71 is added at most once per run of the program. It is added only on a day other
		// than lastReset's, with traffic counted, and not already added. lastReset then moves to
		// now. Any format call of types 13 or 23 can trigger it.
		if ((!sameDay) && (sessionBytes != 0) && (dailyBytes == 0)) {
			dailyBytes += Settings.getInt(71);
			lastReset.setTime(new Date().getTime());
		}
		return cost + dailyBytes;
	}

	public static void addBytes(int amount) {
		sessionBytes += amount;
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
