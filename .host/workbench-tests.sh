#!/bin/bash
# Run the job tests (src/test/java/com/talreren/sawplugin/*Jobs.java) inside an Eclipse 4.26 workbench under Xvfb:
# build, assemble a host in target/workbench-tests/ with the bundle and a test fragment, launch it with its own
# workspace and user.home, and exit non-zero unless every test passed. The fragment holds the test classes, the JUnit
# console jar and an org.eclipse.ui.startup extension whose JobRunner runs the tests when saw.jobs is set.
set -euo pipefail
cd "$(dirname "$0")/.."
.host/install.sh
mvn -q -B package -DskipTests 2>&1 | sed "s/\x1b\[0m//g"  # mvn -q still writes colour resets
RUN=$PWD/target/workbench-tests; FRAG=$RUN/fragment; JUNIT=junit-platform-console-standalone-1.10.2.jar
rm -rf "$RUN"; mkdir -p "$FRAG" "$RUN/home"
cp -r target/test-classes/. "$FRAG/"
mvn -q -B dependency:copy -Dartifact=org.junit.platform:${JUNIT%-*}:1.10.2 -DoutputDirectory="$FRAG" 2>&1 | sed "s/\x1b\[0m//g"
cat > "$RUN/MANIFEST.MF" <<MF
Manifest-Version: 1.0
Bundle-ManifestVersion: 2
Bundle-SymbolicName: com.talreren.sawplugin.jobs;singleton:=true
Bundle-Version: 1.0.0
Fragment-Host: com.talreren.sawplugin
Bundle-ClassPath: .,$JUNIT
MF
cat > "$FRAG/fragment.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<?eclipse version="3.4"?>
<fragment>
  <extension point="org.eclipse.ui.startup"><startup class="com.talreren.sawplugin.JobRunner"/></extension>
</fragment>
XML
jar --create --file "$RUN/jobs.jar" --manifest "$RUN/MANIFEST.MF" -C "$FRAG" .
.host/assemble.sh "$RUN" target/com.talreren.sawplugin-1.0.0.jar "$RUN/jobs.jar" 2>&1 | sed "s/\x1b\[0m//g"
JOBS=$(cd target/test-classes/com/talreren/sawplugin && ls *Jobs.class | sed 's/\.class$//' | paste -sd,)
timeout -k 10 600 xvfb-run -a -s "-screen 0 1400x1000x24" java -Xmx1g -Dsaw.jobs="$JOBS" -Dsaw.jobs.result="$RUN/result.txt" \
  -Duser.home="$RUN/home" -jar "$RUN"/eclipse/plugins/org.eclipse.equinox.launcher_*.jar \
  -configuration "$RUN/eclipse/configuration" -data "$RUN/workspace" -consoleLog -nosplash > "$RUN/workbench.log" 2>&1 || true
if [ -f "$RUN/result.txt" ]; then echo; cat "$RUN/result.txt"; else tail -40 "$RUN/workbench.log"; echo "no result: see $RUN/workbench.log"; fi
grep -qx '[1-9][0-9]* passed, 0 failed' "$RUN/result.txt" 2>/dev/null
