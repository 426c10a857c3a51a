-- Stand-in for the DB2 functions that PelberoInterface's SQL uses and H2 lacks.
-- Run first by the H2 URL's INIT, in MODE=DB2;BUILTIN_ALIAS_OVERRIDE=TRUE.

-- TIMESTAMP(ts): the timestamp itself
CREATE ALIAS TIMESTAMP AS $$
java.sql.Timestamp timestamp(java.sql.Timestamp ts) {
	return ts;
} $$;

-- CHAR(ts1 - ts2): DB2's timestamp duration as text, yyyymmddhhmmss.ffffff, a year taken as 365
-- days and a month as 30
CREATE ALIAS CHAR AS $$
String chr(java.time.Duration duration) {
	java.time.Duration d = duration.abs();
	long days = d.toDays();
	return String.format("%s%04d%02d%02d%02d%02d%02d.%06d", duration.isNegative() ? "-" : "",
			days / 365, days % 365 / 30, days % 365 % 30, d.toHoursPart(), d.toMinutesPart(),
			d.toSecondsPart(), d.toNanosPart() / 1000);
} $$;

-- TIMESTAMPDIFF(2, CHAR(duration)): the duration in whole seconds, estimated as DB2 does
CREATE ALIAS TIMESTAMPDIFF AS $$
long timestampdiff(int unit, String duration) {
	if (unit != 2) {
		throw new IllegalArgumentException("only interval 2 (seconds) is defined here");
	}
	String s = duration.trim();
	long sign = s.startsWith("-") ? -1 : 1;
	s = s.replace("-", "");
	long days = Long.parseLong(s.substring(0, 4)) * 365 + Long.parseLong(s.substring(4, 6)) * 30
			+ Long.parseLong(s.substring(6, 8));
	return sign * (((days * 24 + Long.parseLong(s.substring(8, 10))) * 60
			+ Long.parseLong(s.substring(10, 12))) * 60 + Long.parseLong(s.substring(12, 14)));
} $$;
