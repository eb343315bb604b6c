#!/bin/bash
# Assemble an Eclipse 4.26 IDE host in $1/eclipse from Debian 12's Eclipse packages and the few bundles Debian
# lacks (Maven Central), plus the bundle jars given after $1. Needs the Debian packages that start.sh installs.
set -euo pipefail
ROOT=$(mkdir -p "$1" && cd "$1" && pwd); shift
ECL=$ROOT/eclipse; MVNJARS=$ROOT/mvnjars
rm -rf "$ECL"; mkdir -p "$ECL/plugins" "$ECL/configuration" "$MVNJARS"
# bouncycastle: Debian's jars are no bundles (p2, which ui.ide requires, imports it); org.osgi.*: Debian has no
# bundles of them; SWT: Debian's swt4.jar is stamped 3.114.100 while jface.text needs [3.117,4), so SWT 3.122.0
# (the 4.26 release, natives inside the platform fragment) comes from Maven Central as well.
for a in org.bouncycastle:bcprov-jdk18on:1.72 org.bouncycastle:bcpg-jdk18on:1.72 \
         org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.service.prefs:1.1.2 \
         org.osgi:org.osgi.util.promise:1.2.0 org.osgi:org.osgi.util.function:1.2.0 \
         org.eclipse.platform:org.eclipse.swt:3.122.0 org.eclipse.platform:org.eclipse.swt.gtk.linux.$(uname -m):3.122.0; do
  f=$(echo $a | awk -F: '{print $2"-"$3".jar"}')
  [ -f "$MVNJARS/$f" ] || mvn -q -B dependency:copy -Dtransitive=false -Dartifact=$a -DoutputDirectory="$MVNJARS"
done
JARS=( /usr/lib/eclipse/plugins/*.jar
  /usr/share/java/{org.apache.felix.scr,batik-css,batik-util,batik-i18n,batik-gui-util,commons-jxpath,xml-apis-ext,icu4j,atinject-jsr330-api,geronimo-annotation-1.3-spec,jna,jna-platform,xz,servlet-api}.jar
  "$MVNJARS"/*.jar "$@" )
# each bundle as plugins/<BSN>_<version>.jar, so that config.ini can name it by symbolic name
python3 - "$ECL/plugins" "${JARS[@]}" <<'PY'
import re, sys, zipfile, os, shutil
dest = sys.argv[1]; names = []
skip = {'org.eclipse.equinox.console', 'org.eclipse.osgi.services'}  # console needs Gogo 1.x; nothing requires osgi.services
for j in sys.argv[2:]:
    t = re.sub(r'\n ', '', zipfile.ZipFile(j).read('META-INF/MANIFEST.MF').decode('utf8', 'replace').replace('\r', ''))
    d = dict((l.split(':', 1)[0].strip(), l.split(':', 1)[1].strip()) for l in t.split('\n') if ':' in l)
    bsn = d['Bundle-SymbolicName'].split(';')[0].strip()
    if bsn in skip: continue
    target = os.path.join(dest, f"{bsn}_{d.get('Bundle-Version', '0.0.0')}.jar")
    # the launcher and the framework must be real files (the launcher resolves its own path); jars from outside
    # /usr are copied too, so that a rebuild of target/ does not change a running host under it
    if bsn in ('org.eclipse.osgi', 'org.eclipse.equinox.launcher') or not j.startswith('/usr/'):
        shutil.copy(os.path.realpath(j), target)
    else:
        os.symlink(os.path.realpath(j), target)
    names.append(bsn)
open(os.path.join(dest, '..', 'bundles.txt'), 'w').write('\n'.join(sorted(names)) + '\n')
PY
# Started at launch: felix.scr, equinox.common and equinox.event at level 2, core.runtime at level 4, and the
# plug-in, so that its activator runs at once (none of its extensions is loaded at workbench start yet).
# Everything else is only installed; lazy activation starts it on first class load.
entries=()
while read -r b; do
  case $b in
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) entries+=("$b@2:start");;
    org.eclipse.core.runtime|com.talreren.sawplugin) entries+=("$b@start");;
    org.eclipse.osgi|org.eclipse.equinox.launcher) ;;
    *) entries+=("$b");;
  esac
done < "$ECL/bundles.txt"
{
  echo "osgi.bundles=$(IFS=,; echo "${entries[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$ECL/configuration/config.ini"
