/*
 * Sets up a log file with level 4 and only the net debug subsystem, starts the app, sends two
 * engine log lines, then reads the file to check which lines were kept.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.sysTxt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** [debug] logcat_file: the app's D1..D5 lines and the engine's lines go to a file on the card. */
@RunWith(RobolectricTestRunner.class)
public class LogFileTest
{
	@Test
	public void logFileTakesLinesUpToTheLevelAndOfTheListedSubsystems() throws Exception
	{
		sysTxt("[debug]\nlogcat_file=app.log\nlogcat_level=4\nlogcat_debug_subsystems=net\n");
		Launch.start(null);
		// the engine logs its calls as subsystem "engine"; these two as others
		NNG.javalogger_puts("net 2 link slow");
		NNG.javalogger_puts("gps 2 no fix");
		final String log = new String(Files.readAllBytes(Paths.get(Config.sdcardDir + "app.log")));
		// The settings reload line is at info level and passes the level limit.
		assertTrue(log, log.contains("\nI/iGO: Config:reload(3): 1 section(s)"));
		assertTrue(log, log.contains("\nD/iGO: iGO:net link slow\n"));
		// D5 lines and the engine's and gps lines are left out
		assertFalse(log, log.matches("(?s).*(Device ID:|iGO:engine|iGO:gps).*"));
	}
}
