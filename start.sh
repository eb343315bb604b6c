#!/bin/bash
# Start the plug-in in an Eclipse 4.26 workbench (Debian 12, x86_64 or aarch64): install what is needed, build the
# bundle, assemble the host in eclipse-host-run/, start the replacement server if it is built, launch the workbench
# (under Xvfb when there is no display). Arguments are passed to the workbench.
set -euo pipefail
cd "$(dirname "$0")"
RUN=$PWD/eclipse-host-run
.host/install.sh
mvn -q -B package -DskipTests
.host/assemble.sh "$RUN" target/com.talreren.sawplugin-1.0.0.jar
if [ -f target/test-classes/stubserver/ReplacementServer.class ]; then
  mkdir -p "$RUN/server-data"
  java -cp target/test-classes:target/classes stubserver.ReplacementServer "${SAW_PORT:-7777}" "$RUN/server-data" > "$RUN/server.log" 2>&1 &
  SERVER=$!; trap 'kill $SERVER' EXIT
  echo "replacement server: port ${SAW_PORT:-7777}, data $RUN/server-data, log $RUN/server.log"
fi
LAUNCH=(java -Xmx1g -jar "$RUN"/eclipse/plugins/org.eclipse.equinox.launcher_*.jar
  -configuration "$RUN/eclipse/configuration" -data "$RUN/workspace" -consoleLog -nosplash "$@")
if [ -n "${DISPLAY:-}" ]; then "${LAUNCH[@]}"; else
  xvfb-run -a -f "$RUN/Xauthority" -s "-screen 0 1400x1000x24" sh -c 'echo "workbench on DISPLAY=$DISPLAY"; exec "$@"' sh "${LAUNCH[@]}"
fi
