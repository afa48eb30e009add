/*
 * Runs SQLUtil against a real MariaDB table that is rebuilt before each test, covering SQL from
 * SQLStatement annotations, plain SQL with result maps, prepared statements and SQLDataObject type
 * handling. Templates use %1%, %2% for positional arguments and %name% for record fields. Write
 * methods must return false on database errors instead of throwing.
 */
package com.welvivio.util.db;

import static com.welvivio.util.SystemOutCapture.capture;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.jupiter.api.*;

// Needs MariaDB from .ci/setup-mariadb.sh (database welvivio_test, user welvivio).
@Timeout(60)
class SQLUtilDbTest {
	/**
	 * The timeouts make a missing server fail within the 60-second test limit.
	 */
	static final String URL = "jdbc:mysql://127.0.0.1:3306/welvivio_test?connectTimeout=5000&socketTimeout=30000";
	static SQLUtil db = new SQLUtil("127.0.0.1", "welvivio", "welvivio", URL);

	/**
	 * %1% stands bare and %2% inside quotes; both must match quoted values. selectAll serves calls
	 * without arguments.
	 */
	@com.welvivio.util.db.annotation.SQLStatement(
		select = "SELECT * FROM sqlu_t WHERE name=%1% OR name='%2%' ORDER BY id",
		selectAll = "SELECT * FROM sqlu_t ORDER BY id",
		insert = "INSERT INTO sqlu_t(id,name,note) VALUES(%id%,'%name%',%note%)",
		update = "UPDATE sqlu_t SET note=%note%, name='%name%' WHERE id=%id%")
	public static class Rec extends SQLDataObject {
		public Rec(Map<String, Object> m) { super(m); }
	}

	/**
	 * Has no selectAll, yet a call without arguments still runs this select.
	 */
	@com.welvivio.util.db.annotation.SQLStatement(select = "SELECT COUNT(*) AS n FROM sqlu_t")
	public static class Cnt extends SQLDataObject {
		public Cnt(Map<String, Object> m) { super(m); }
	}

	/**
	 * Holds only SQL, so calls pass Rec separately as the row type.
	 */
	@com.welvivio.util.db.annotation.SQLStatement(select = "SELECT id,name FROM sqlu_t WHERE id>%1% ORDER BY id",
		update = "UPDATE sqlu_t SET note=%2% WHERE id=%1%")
	static class Q {}

	@BeforeEach
	void table() {
		db.executeSQL("DROP TABLE IF EXISTS sqlu_t");
		db.executeSQL("CREATE TABLE sqlu_t(id INT PRIMARY KEY, name VARCHAR(40), note VARCHAR(40))");
		// bob's note is NULL and o'neil holds a quote.
		db.executeSQL("INSERT INTO sqlu_t VALUES(1,'ann','a'),(2,'bob',NULL),(3,'o''neil','c')");
	}

	static List<String> col(SQLDataSet<? extends SQLDataObject> ds, String c) {
		List<String> l = new ArrayList<>();
		ds.getRecords().forEach(r -> l.add(r.getVariable(c)));
		return l;
	}

	@Test
	void mainPrintsEachRowsColumns() throws Exception {
		String out = capture(() -> SQLUtil.main(new String[] { "-host", "127.0.0.1", "-user", "welvivio", "-pwd", "welvivio",
				"-url", URL, "-script", "SELECT name, note FROM sqlu_t WHERE id<3 ORDER BY id" }));
		assertTrue(out.contains("-pwd = ****") && !out.contains("-pwd = welvivio"), out);
		// Each column prints as name:value on its own line, NULL as null; the password argument is
		// masked.
		for (String s : new String[] { "name:ann", "note:a", "name:bob", "note:null" })
			assertTrue(out.contains(s + "\n"), s);
	}

	@Test
	void selectBindsNumberedParameters() {
		assertEquals(List.of("1", "3"), col(db.executeSQLSelectWithDataSet(Rec.class, "ann", "o'neil"), "id"));
		// Injection-style arguments match no name, so their quotes are not read as SQL.
		assertEquals(List.of(), col(db.executeSQLSelectWithDataSet(Rec.class, "x' OR '1'='1", "' OR ''='"), "id"));
	}

	@Test
	void selectAllWithoutParameters() {
		assertEquals(List.of("ann", "bob", "o'neil"), col(db.executeSQLSelectWithDataSet(Rec.class), "name"));
		assertEquals(List.of("3"), col(db.executeSQLSelectWithDataSet(Cnt.class), "n"));
	}

	@Test
	void selectFromSeparateAnnotatedClass() {
		assertEquals(List.of("bob", "o'neil"), col(db.executeSQLSelectWithDataSet(Q.class, Rec.class, "1"), "name"));
	}

	@Test
	void selectWithUnique() {
		assertEquals("2", db.executeSQLSelectWithUnique(Rec.class, "bob", "zed").getVariable("id"));
		// No row matches, so null is returned.
		assertNull(db.executeSQLSelectWithUnique(Rec.class, "zed", "zed"));
	}

	@Test
	void insertFromRecord() {
		Map<String, Object> m = new HashMap<>(Map.of("id", 4, "name", "d'art", "note", "x"));
		assertTrue(db.executeSQLInsert(Rec.class, new Rec(m)));
		Rec r = db.executeSQLSelectWithUnique(Rec.class, "d'art", "");
		assertEquals("4", r.getVariable("id"));
		assertEquals("x", r.getVariable("note"));
	}

	@Test
	void updateWithParameters() {
		assertTrue(db.executeSQLUpdate(Q.class, "2", "z'z"));
		assertEquals("z'z", db.executeSQLSelectWithUnique(Rec.class, "bob", "").getVariable("note"));
		assertFalse(db.executeSQLUpdate(Q.class, (String[]) null));
	}

	@Test
	void updateWithRecordNullMarker() {
		Rec r = db.executeSQLSelectWithUnique(Rec.class, "ann", "");
		// The text <NULL> stores SQL NULL.
		r.setVariable("note", "<NULL>");
		r.setVariable("name", "it's");
		assertTrue(db.executeSQLUpdate(Rec.class, r));
		List<Map<String, Object>> rs = db.executeSQLWithResult("SELECT name, note IS NULL AS nul FROM sqlu_t WHERE id=1");
		// Result maps hold strings, so the boolean expression reads "1".
		assertEquals(Map.of("name", "it's", "nul", "1"), rs.get(0));
		// String has no annotation, so there is no SQL and the call returns false.
		assertFalse(db.executeSQLUpdate(String.class, "x"));
	}

	@Test
	void failedWritesReturnFalse() {
		assertFalse(db.executeSQLInsert(Rec.class, new Rec(new HashMap<>(Map.of("id", 1, "name", "dup", "note", "x")))));
		// One character over VARCHAR(40); the server is expected to reject it.
		String tooLong = "x".repeat(41);
		assertFalse(db.executeSQLUpdate(Q.class, "2", tooLong));
		Rec r = db.executeSQLSelectWithUnique(Rec.class, "ann", "");
		r.setVariable("note", tooLong);
		assertFalse(db.executeSQLUpdate(Rec.class, r));
	}

	@Test
	void executeSqlResultAndUniqueColumnValue() {
		db.executeSQL("UPDATE sqlu_t SET note='c' WHERE id=2");
		List<Map<String, Object>> rs = db.executeSQLWithResult("SELECT id, note AS n FROM sqlu_t");
		assertEquals(3, rs.size());
		// Notes a, c, c give a and c once each, in first-seen order.
		assertEquals(new ArrayList<>(List.of("a", "c")), new ArrayList<>(SQLUtil.uniqueColumnValue(rs, "n")));
		// A failing query gives an empty list, not an exception.
		assertEquals(List.of(), db.executeSQLWithResult("SELECT * FROM no_such_table"));
	}

	@Test
	void dataSetFromQuery() throws Exception {
		assertEquals(Arrays.asList("a", null, "c"), col(db.executeSQLWithDataSet("SELECT * FROM sqlu_t ORDER BY id", Rec.class), "note"));
		assertTrue(new SQLDataSet<>(db.executeSQLWithResult("SELECT * FROM sqlu_t"), String.class).getRecords().isEmpty());
	}

	@Test
	void preparedStatement() {
		SQLStatement st = new SQLStatement(db, "SELECT name FROM sqlu_t WHERE id>? ORDER BY id");
		// true because this SELECT produced a result set; executeStatementQuery then reads its
		// rows.
		assertTrue(st.executeStatement(new String[] { "1" }));
		assertEquals(List.of(Map.of("name", "bob"), Map.of("name", "o'neil")), st.executeStatementQuery(null));
		st.closeStatement();
		assertEquals(List.of(), st.executeStatementQuery(null));
		SQLStatement up = new SQLStatement(db, "UPDATE sqlu_t SET note=? WHERE id=?");
		// false although the UPDATE succeeds, as the note check shows.
		assertFalse(up.executeStatement(new String[] { "q", "3" }));
		up.closeStatement();
		assertEquals("q", db.executeSQLSelectWithUnique(Rec.class, "o'neil", "").getVariable("note"));
	}

	@Test
	void dataObjectVariables() throws Exception {
		Map<String, Object> m = new HashMap<>();
		m.put("s", "x");
		m.put("i", 5);
		m.put("l", 7L);
		m.put("d", new Date(0));
		m.put("n", null);
		SQLDataObject o = new SQLDataObject(m);
		// setVariable converts to the type already stored: "9" becomes Integer 9, "bad" cannot
		// become a Long and leaves 7.
		o.setVariable("i", "9");
		o.setVariable("l", "bad");
		// A key holding null takes no value here and getVariables reports null.
		o.setVariable("n", "v");
		o.setVariable("d", "2024-01-02 12:30:00");
		assertEquals(9, m.get("i"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-02 12:30"), m.get("d"));
		Map<String, String> v = o.getVariables();
		assertEquals("x", v.get("s"));
		assertEquals("9", v.get("i"));
		assertEquals("7", v.get("l"));
		assertTrue(v.containsKey("n") && v.get("n") == null);
	}
}
