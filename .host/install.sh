#!/bin/bash
# Install the Debian 12 packages that the build, the host (.host/assemble.sh) and its launch under Xvfb need.
set -euo pipefail
PKGS="openjdk-17-jdk-headless maven xvfb xauth xdg-utils libequinox-launcher-java libeclipse-ui-ide-application-java
  libeclipse-ui-navigator-resources-java libeclipse-team-ui-java libeclipse-compare-java libeclipse-emf-ecore-change-java
  libequinox-event-java libfelix-scr-java libcommons-jxpath-java libbatik-java libservlet-api-java
  libxml-commons-external-java libicu4j-java libatinject-jsr330-api-java libgeronimo-annotation-1.3-spec-java
  libjna-java libjna-platform-java libxz-java"
if ! dpkg -s $PKGS >/dev/null 2>&1; then
  SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q --no-install-recommends $PKGS
fi
