/*
 * Counts network bytes for the session and in total, turns them into a cost, and persists the
 * totals in the "traffic" record store. All state is static, but only the constructor initializes
 * lastReset, so it must run before format, save or calcCost. addBytes grows sessionBytes, and save
 * folds it into the stored total and the stored cost, which the constructor reads back as
 * totalBytes and savedCost. calcCost can also add a daily fee and update lastReset, so formatting
 * or saving can change state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

import jimm.AppRoot;

public final class TrafficStats {
	public static int sessionBytes;
	public static int totalBytes;
	public static Date sessionStart;
	private static Date lastReset;
	public static int savedCost;
	private static int dailyFee;

	public TrafficStats() {
		sessionBytes = 0;
		savedCost = 0;
		// A time near the epoch, so the first calcCost with bytes on a later day adds the daily
		// fee unless record 2 supplies a reset date.
		lastReset = new Date(1L);
		dailyFee = 0;
		sessionStart = new Date();

		RecordStore rs = null;
		try {
			byte[] rec;
			ByteArrayInputStream is;
			DataInputStream dis;

			// Record 2 layout, matching save: int total bytes, long session start, long last
			// reset, int stored cost.
			rs = RecordStore.openRecordStore("traffic", false);
			rec = rs.getRecord(2);
			is = new ByteArrayInputStream(rec);
			dis = new DataInputStream(is);

			totalBytes = dis.readInt();
			sessionStart.setTime(dis.readLong());
			lastReset.setTime(dis.readLong());
			savedCost = dis.readInt();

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

	/**
	 * Refreshes the current screen only when it implements Refreshable.
	 */
	public static void refreshScreen() {
		Object scr = AppRoot.getCurrentScreen();
		if (scr instanceof Refreshable) {
			((Refreshable) scr).refresh(false);
		}
	}

	public static void save() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes;
			DataOutputStream out;
			byte[] rec;

			rs = RecordStore.openRecordStore("traffic", true);

			// Pads the store to three records so that setRecord on ids 1 and 2 has targets; in a
			// new store, record ids begin at 1.
			while (rs.getNumRecords() < 3) {
				rs.addRecord(null, 0, 0);
			}
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			// Record 1 holds only a version string.
			out.writeUTF("0.90");
			rec = bytes.toByteArray();
			rs.setRecord(1, rec, 0, rec.length);

			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			// Session bytes are folded into the total. The stored cost includes savedCost, so
			// after reload it carries into the next calcCost(false).
			out.writeInt(totalBytes + sessionBytes);
			out.writeLong(sessionStart.getTime());
			out.writeLong(lastReset.getTime());
			out.writeInt(calcCost(false));
			rec = bytes.toByteArray();
			rs.setRecord(2, rec, 0, rec.length);

			rs.closeRecordStore();
		} catch (Throwable e) {
			// Closes the store before the failure is rethrown unchecked.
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
	 * where the month counts from 0. Other codes return "".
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
				// Integer division truncates, so 1500 bytes show as 1.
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
				// Calendar.MONTH is zero-based, so adding 1 prints January as 01.
				ret = new StringBuffer().append(Codec.pad2(cDate.get(Calendar.DAY_OF_MONTH))).append(".").append(Codec.pad2(cDate.get(Calendar.MONTH) + 1)).append(".").append(cDate.get(Calendar.YEAR)).append(" ").append(Codec.pad2(cDate.get(Calendar.HOUR_OF_DAY))).append(":").append(Codec.pad2(cDate.get(Calendar.MINUTE))).toString();
				break;
		}
		return ret;
	}

	/**
	 * amount is in hundred-thousandths. The whole part is amount/100000, and the remainder is
	 * padded to five digits, then trailing zeros are trimmed while more than two digits remain.
	 * 123450 gives "1.2345", 150000 gives "1.50", and 0 gives "0.00".
	 */
	public static String formatPrice(int amount) {
		String price = "";
		try {
			if (amount != 0) {
				price = new StringBuffer().append(Integer.toString(amount / 100000)).append(".").toString();
				String fraction = Integer.toString(amount % 100000);
				for (; fraction.length() != 5; fraction = new StringBuffer("0").append(fraction).toString()) {
				}
				for (; fraction.endsWith("0") && fraction.length() > 2; fraction = fraction.substring(0, fraction.length() - 1)) {
				}
				price = new StringBuffer(price).append(fraction).toString();
			} else {
				price = "0.00";
			}
		} catch (Exception e) {
			price = "0.00";
		}
		return price;
	}

	/**
	 * Each started block of blockSize bytes costs price. With blockSize 1024 and 1500 bytes,
	 * 1500/1024+1 = 2 blocks. A blockSize of 0 throws ArithmeticException once bytes are counted.
	 */
	private static int calcCost(boolean currentSession) {
		int cost = 0;
		// Settings 70 and 72 are read as the price per block and the block size.
		int price = Settings.getInt(70);
		int blockSize = Settings.getInt(72);
		if (currentSession) {
			if (sessionBytes != 0) {
				cost = (sessionBytes / blockSize + 1) * price;
			} else {
				cost = 0;
			}
		} else {
			if (sessionBytes != 0) {
				cost = (sessionBytes / blockSize + 1) * price + savedCost;
			} else {
				cost = savedCost;
			}
		}
		Calendar current = Calendar.getInstance();
		Calendar stored = Calendar.getInstance();
		current.setTime(new Date());
		stored.setTime(lastReset);
		boolean sameDay = (current.get(Calendar.DAY_OF_MONTH) == stored.get(Calendar.DAY_OF_MONTH))
				&& (current.get(Calendar.MONTH) == stored.get(Calendar.MONTH))
				&& (current.get(Calendar.YEAR) == stored.get(Calendar.YEAR));
		// Charges setting 71 only when lastReset falls on another day, bytes were counted this
		// session and dailyFee is still 0; lastReset then moves to now. The fee lives in memory
		// and reaches storage only through the cost that save writes.
		if ((!sameDay) && (sessionBytes != 0) && (dailyFee == 0)) {
			dailyFee += Settings.getInt(71);
			lastReset.setTime(new Date().getTime());
		}
		return cost + dailyFee;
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
