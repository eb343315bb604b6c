/*
 * Runs as an IStartup hook; with saw.jobs unset it returns at once and the workbench starts as
 * usual. Otherwise it launches JUnit Platform on the comma-separated class names, taken in this
 * class's package, and collects the summary. It builds a report of each failure, keeping only
 * com.talreren stack frames, and adds the passed and failed counts. It then asks the display to
 * close the workbench.
 */
package com.talreren.sawplugin;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

/**
 * Runs the job tests inside the workbench (.host/workbench-tests.sh): when saw.jobs names the test classes, it runs
 * them once the workbench is up, prints and writes to saw.jobs.result the failures and "N passed, N failed", and
 * closes the workbench.
 */
public class JobRunner implements IStartup
{
	public void earlyStartup()
	{
		String jobs = System.getProperty("saw.jobs");
		if (jobs == null)
			return;
		// The context class loader is set to this plug-in's loader so the launcher can find the
		// test classes and engines.
		Thread.currentThread().setContextClassLoader(JobRunner.class.getClassLoader());
		List<DiscoverySelector> classes = new ArrayList<DiscoverySelector>();
		for (String name : jobs.split(","))
			classes.add(selectClass(JobRunner.class.getPackageName() + "." + name));
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(classes).build(), listener);
		TestExecutionSummary summary = listener.getSummary();
		StringWriter text = new StringWriter();
		for (TestExecutionSummary.Failure failure : summary.getFailures())
		{
			text.write(failure.getTestIdentifier().getLegacyReportingName() + ": " + failure.getException() + "\n");
			// Frames outside com.talreren are dropped from the report.
			for (StackTraceElement frame : failure.getException().getStackTrace())
				if (frame.getClassName().startsWith("com.talreren"))
					text.write("\tat " + frame + "\n");
		}
		text.write(summary.getTestsSucceededCount() + " passed, " + summary.getTotalFailureCount() + " failed\n");
		System.out.print(text);
		try
		{
			// If saw.jobs.result is unset or the write fails, the exception is printed and the
			// workbench still closes.
			Files.writeString(Path.of(System.getProperty("saw.jobs.result")), text.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// earlyStartup runs off the UI thread, so the close is queued on the display.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
