/*
 * Stand-in data for the local server that replaces the quote, chart, news and lookup hosts the
 * app calls. Reads symbols.csv, prices/<symbol>.csv, splits.csv and news.csv beside this file.
 * Dates in the files are moved forward by whole weeks so that the last bar is the latest weekday
 * before today; the last bar is replayed from its open through its high and low to its close,
 * one step per tick, and that replay is the live price.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MarketData {
	/** Steps in one replay of the last bar. */
	static final int STEPS = 30;

	static class Bar {
		LocalDate day;
		long time; // epoch seconds
		double o, h, l, c;
		long v;

		Bar(LocalDate day, long time, double o, double h, double l, double c, long v) {
			this.day = day; this.time = time; this.o = o; this.h = h; this.l = l; this.c = c; this.v = v;
		}
	}

	static class Sym {
		String symbol, name, exchange, key, market, website;
		double shares, eps, dividend;
		ZoneId zone;
		LocalTime open, close;
		List<Bar> days = new ArrayList<Bar>();
		List<String[]> news = new ArrayList<String[]>(); // date, title, summary, id
		List<String[]> splits = new ArrayList<String[]>(); // yyyymmdd, old, new

		long openAt(LocalDate d) { return d.atTime(open).atZone(zone).toEpochSecond(); }
		long closeAt(LocalDate d) { return d.atTime(close).atZone(zone).toEpochSecond(); }
		int sessionMinutes() { return (int) ChronoUnit.MINUTES.between(open, close); }
		boolean isIndex() { return symbol.startsWith("^"); }
		boolean isUs() { return market.isEmpty() && !isIndex(); }
		Bar last() { return days.get(days.size() - 1); }
		Bar previous() { return days.get(Math.max(0, days.size() - 2)); }
	}

	final Map<String, Sym> symbols = new LinkedHashMap<String, Sym>();
	final List<String[]> allNews = new ArrayList<String[]>(); // symbol, date, title, summary
	final long startMillis = Instant.now().toEpochMilli();
	long tickMillis = 2000;
	static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

	public MarketData(File dir) throws IOException {
		for (List<String> r : read(new File(dir, "symbols.csv"))) {
			Sym s = new Sym();
			s.symbol = r.get(0); s.name = r.get(1); s.exchange = r.get(2); s.key = r.get(3); s.market = r.get(4);
			s.website = r.get(5); s.shares = num(r.get(6)) * 1e6; s.eps = num(r.get(7)); s.dividend = num(r.get(8));
			String[] hours = "L".equals(s.market) ? new String[] { "Europe/London", "08:00", "16:30" }
					: "JP".equals(s.market) ? new String[] { "Asia/Tokyo", "09:15", "15:00" }
					: new String[] { "America/New_York", "09:30", "16:00" };
			s.zone = ZoneId.of(hours[0]); s.open = LocalTime.parse(hours[1]); s.close = LocalTime.parse(hours[2]);
			symbols.put(s.symbol, s);
		}
		LocalDate lastInData = null;
		for (Sym s : symbols.values()) {
			for (List<String> r : read(new File(dir, "prices/" + s.symbol + ".csv"))) {
				LocalDate d = LocalDate.parse(r.get(0), YMD);
				s.days.add(new Bar(d, 0, num(r.get(1)), num(r.get(2)), num(r.get(3)), num(r.get(4)), (long) (num(r.get(5)) * 100000)));
				lastInData = lastInData == null || d.isAfter(lastInData) ? d : lastInData;
			}
		}
		// Whole weeks keep every bar on its weekday.
		LocalDate today = LocalDate.now(ZoneId.of("America/New_York"));
		long weeks = Math.floorDiv(ChronoUnit.DAYS.between(lastInData, today.minusDays(1)), 7);
		for (Sym s : symbols.values())
			for (Bar b : s.days) {
				b.day = b.day.plusWeeks(weeks);
				b.time = s.openAt(b.day);
			}
		for (List<String> r : read(new File(dir, "splits.csv")))
			if (symbols.containsKey(r.get(0)))
				symbols.get(r.get(0)).splits.add(new String[] { LocalDate.parse(r.get(1), YMD).plusWeeks(weeks).format(YMD), r.get(2), r.get(3) });
		for (List<String> r : read(new File(dir, "news.csv"))) {
			String[] item = { r.get(0), LocalDate.parse(r.get(1), YMD).plusWeeks(weeks).format(YMD), r.get(2), r.get(3), String.valueOf(allNews.size()) };
			allNews.add(item);
			if (symbols.containsKey(r.get(0)))
				symbols.get(r.get(0)).news.add(new String[] { item[1], item[2], item[3], item[4] });
		}
	}

	/** Finds a symbol by its ticker, its quote key ("EXCH:TICKER") or the part of the key after the colon. */
	public Sym find(String key) {
		if (key == null) return null;
		key = key.trim();
		for (Sym s : symbols.values()) {
			String after = s.key.substring(s.key.indexOf(':') + 1);
			if (s.symbol.equalsIgnoreCase(key) || s.key.equalsIgnoreCase(key) || after.equalsIgnoreCase(key))
				return s;
		}
		return null;
	}

	/** Replay position of the live price, 0..1 along the last bar. */
	public double livePosition() {
		long step = (Instant.now().toEpochMilli() - startMillis) / Math.max(1, tickMillis);
		return (step % STEPS) / (double) (STEPS - 1);
	}

	/** Price at fraction u of a bar's session: open, then low and high (or high and low on a down day), then close. */
	static double pathPrice(Bar b, double u) {
		double[] p = b.c >= b.o ? new double[] { b.o, b.l, b.h, b.c } : new double[] { b.o, b.h, b.l, b.c };
		double x = Math.max(0, Math.min(1, u)) * 3;
		int i = Math.min(2, (int) x);
		return round(p[i] + (p[i + 1] - p[i]) * (x - i));
	}

	static double round(double v) { return Math.round(v * 100) / 100.0; }

	/** The live quote: price, change, open, high, low, volume of the last bar at the replay position. */
	public double[] quote(Sym s) {
		Bar b = s.last();
		double u = livePosition(), hi = 0, lo = Double.MAX_VALUE;
		for (int k = 0; k <= STEPS; k++) {
			double p = pathPrice(b, Math.min(u, k / (double) STEPS));
			hi = Math.max(hi, p); lo = Math.min(lo, p);
		}
		double price = pathPrice(b, u);
		return new double[] { price, round(price - s.previous().c), b.o, hi, lo, Math.round(b.v * Math.max(u, 1.0 / STEPS)) };
	}

	public long averageVolume(Sym s, int n) {
		long sum = 0;
		int count = Math.min(n, s.days.size());
		for (int i = s.days.size() - count; i < s.days.size(); i++) sum += s.days.get(i).v;
		return count == 0 ? 0 : sum / count;
	}

	/** Daily bars whose day lies within [from, to] (epoch seconds, by day in the symbol's zone). */
	public List<Bar> daily(Sym s, long from, long to) {
		LocalDate a = Instant.ofEpochSecond(from).atZone(s.zone).toLocalDate(), z = Instant.ofEpochSecond(to).atZone(s.zone).toLocalDate();
		List<Bar> out = new ArrayList<Bar>();
		for (Bar b : s.days)
			if (!b.day.isBefore(a) && !b.day.isAfter(z)) out.add(b);
		return out;
	}

	/**
	 * Bars for an interval: "1d", "1wk", "1mo", or minutes ("5m", "30m", "1h"). Minute bars are cut
	 * from each day's path in 5 minute steps within the session and grouped.
	 */
	public List<Bar> bars(Sym s, String interval, long from, long to) {
		List<Bar> days = daily(s, from, to);
		if (interval.equals("1d")) return days;
		if (interval.equals("1wk") || interval.equals("1mo")) {
			List<Bar> out = new ArrayList<Bar>();
			Object group = null;
			for (Bar b : days) {
				Object g = interval.equals("1wk") ? b.day.with(DayOfWeek.MONDAY) : b.day.withDayOfMonth(1);
				if (g.equals(group)) merge(out.get(out.size() - 1), b);
				else out.add(new Bar(b.day, b.time, b.o, b.h, b.l, b.c, b.v));
				group = g;
			}
			return out;
		}
		int minutes = interval.endsWith("h") ? 60 * (int) num(interval.replace("h", "")) : (int) num(interval.replace("m", ""));
		int per = Math.max(1, minutes / 5);
		List<Bar> out = new ArrayList<Bar>();
		for (Bar d : days) {
			int m = s.sessionMinutes() / 5;
			Bar cur = null;
			for (int j = 0; j < m; j++) {
				long t = d.time + j * 300L;
				if (t < from || t > to) continue;
				double u0 = j / (double) m, u1 = (j + 1) / (double) m;
				double o = pathPrice(d, u0), c = pathPrice(d, u1), h = Math.max(o, c), l = Math.min(o, c);
				for (double corner = 1 / 3.0; corner < 1; corner += 1 / 3.0)
					if (corner > u0 && corner < u1) { h = Math.max(h, pathPrice(d, corner)); l = Math.min(l, pathPrice(d, corner)); }
				Bar b = new Bar(d.day, t, o, h, l, c, d.v / m);
				if (j % per == 0 || cur == null) out.add(cur = b);
				else merge(cur, b);
			}
		}
		return out;
	}

	static void merge(Bar into, Bar b) {
		into.h = Math.max(into.h, b.h); into.l = Math.min(into.l, b.l); into.c = b.c; into.v += b.v;
	}

	/** Lowest low and highest high of the last 52 weeks. */
	public double[] range52(Sym s) {
		double lo = Double.MAX_VALUE, hi = 0;
		LocalDate since = s.last().day.minusWeeks(52);
		for (Bar b : s.days)
			if (b.day.isAfter(since)) { lo = Math.min(lo, b.l); hi = Math.max(hi, b.h); }
		return new double[] { lo, hi };
	}

	public List<Sym> search(String query) {
		List<Sym> out = new ArrayList<Sym>();
		String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
		for (Sym s : symbols.values())
			if (q.length() > 0 && (s.symbol.toLowerCase(Locale.US).startsWith(q) || s.name.toLowerCase(Locale.US).contains(q)))
				out.add(s);
		return out;
	}

	static double num(String s) {
		try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
	}

	/** Reads a CSV file, skipping '#' lines; fields may be double-quoted. */
	static List<List<String>> read(File f) throws IOException {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			List<String> row = new ArrayList<String>();
			StringBuilder cell = new StringBuilder();
			boolean quoted = false;
			for (int i = 0; i < line.length(); i++) {
				char ch = line.charAt(i);
				if (ch == '"') {
					if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') { cell.append('"'); i++; }
					else quoted = !quoted;
				} else if (ch == ',' && !quoted) { row.add(cell.toString()); cell.setLength(0); }
				else cell.append(ch);
			}
			row.add(cell.toString());
			rows.add(row);
		}
		return rows;
	}
}
