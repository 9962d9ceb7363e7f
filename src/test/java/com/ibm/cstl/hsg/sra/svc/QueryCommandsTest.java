/*
 * Runs the query commands with no connection. The tests check the adapter info, the offered
 * commands, the connection description, the error and warning definitions, and that every string
 * id used by the other queries exists in queryStrings. Further tests cover a malformed definition
 * line and an unsupported locale, and one sends an unknown command name.
 */
package com.ibm.cstl.hsg.sra.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The five query commands, run through command.pl.
 */
public class QueryCommandsTest {

	private static Document query(String name, String locale) throws Exception {
		// Every query gets the same body holding only the locale, and no connection.
		return SRM.run(name, null,
				"<QueryStringsParameters><Locale>" + locale + "</Locale></QueryStringsParameters>");
	}

	@Test
	public void queryInfoNamesTheAdapter() throws Exception {
		Document doc = query("queryInfo", "en");
		assertEquals(Constant.SRA_VERSION, SRM.text(doc, "/Response/AdapterInfo/Version"));
		assertEquals(Constant.SRA_UUID, SRM.text(doc, "/Response/AdapterInfo/Uuid"));
	}

	@Test
	public void queryCapabilitiesOffersEveryServedCommand() throws Exception {
		Document doc = query("queryCapabilities", "en");
		// Each of these twelve names must appear exactly once among the commands.
		for (String name : new String[] { "discoverArrays", "discoverDevices", "syncOnce", "querySyncStatus",
				"testFailoverStart", "testFailoverStop", "failover", "prepareFailover", "reverseReplication",
				"prepareReverseReplication", "prepareRestoreReplication", "restoreReplication" })
			assertEquals(name, 1, SRM.count(doc, "/Response/AdapterCapabilities/Commands/Command[@name='" + name + "']"));
	}

	@Test
	public void queryConnectionParametersDescribesTheConnection() throws Exception {
		Document doc = query("queryConnectionParameters", "en");
		String connection = "/Response/AdapterConnectionParameters/Connection[@id='primary']";
		assertEquals(1, SRM.count(doc, connection + "/Addresses/Address[@id='spA']"));
		// The testMdiskgrp opaque is marked optional.
		assertEquals("true", SRM.text(doc, connection + "/Opaques/Opaque[@id='testMdiskgrp']/@optional"));
	}

	@Test
	public void queryErrorDefinitionsReadsBothFiles() throws Exception {
		Document doc = query("queryErrorDefinitions", "en");
		assertEquals("Object not found or invalid",
				SRM.text(doc, "/Response/ErrorDefinitions/ErrorDefinition[@code='77777']/Description"));
		// Errors and warnings come back in separate lists: 77777 among the errors and 55555 among
		// the warnings.
		assertEquals("Remote copy is copying",
				SRM.text(doc, "/Response/WarningDefinitions/WarningDefinition[@code='55555']/Description"));
	}

	@Test
	public void queryStringsHoldsEveryStringIdTheOtherQueriesUse() throws Exception {
		Document strings = query("queryStrings", "en");
		for (String name : new String[] { "queryInfo", "queryCapabilities", "queryConnectionParameters",
				"queryErrorDefinitions" }) {
			Document doc = query(name, "en");
			int used = SRM.count(doc, "//@stringId");
			// XPath positions start at 1, so i runs from 1 to the count, and (//@stringId)[i]
			// picks the i-th attribute in document order.
			for (int i = 1; i <= used; i++) {
				String id = SRM.text(doc, "(//@stringId)[" + i + "]");
				assertTrue(name + " uses " + id,
						SRM.count(strings, "/Response/Strings/String[@id=\"" + id + "\"]") == 1);
			}
		}
	}

	@Test
	public void aDefinitionLineWithoutQuotesIsSkipped() throws Exception {
		Path errors = Paths.get(Constant.INSTALL_PATH, "deviceerrors.txt");
		byte[] saved = Files.readAllBytes(errors);
		try {
			// Prepends a line with no quotes to deviceerrors.txt; the original bytes are written
			// back in finally, so the file is restored even when an assertion fails.
			Files.write(errors, ("5 SRA error without quotes\n" + new String(saved, StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8));
			Document doc = query("queryErrorDefinitions", "en");
			// The bad line is dropped, while the lines after it and the warnings are still read.
			assertEquals(0, SRM.count(doc, "//ErrorDefinition[@code='5']"));
			assertEquals("Object not found or invalid",
					SRM.text(doc, "/Response/ErrorDefinitions/ErrorDefinition[@code='77777']/Description"));
			assertEquals(1, SRM.count(doc, "/Response/WarningDefinitions/WarningDefinition[@code='55555']"));
			assertEquals(1, SRM.count(query("queryStrings", "en"), "/Response/Strings/String[@id='Description77777']"));
		} finally {
			Files.write(errors, saved);
		}
	}

	@Test
	public void queryStringsRefusesAnotherLocale() throws Exception {
		// The fr locale is refused with code 101.
		assertEquals("101", SRM.text(query("queryStrings", "fr"), "/Response/Error/@code"));
	}

	@Test
	public void otherNamesGoToSRARunnerWhichRefusesUnknownOnes() throws Exception {
		// An unknown command name, sent with a connection, answers code 6.
		Document doc = SRM.run("queryUnknown", SRM.connection("127.0.0.1:5989", "127.0.0.2:5989", ""), "");
		assertEquals("6", SRM.text(doc, "/Response/Error/@code"));
	}
}
