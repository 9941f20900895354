#!/bin/bash
# Gathers the Eclipse 4.26 bundles that the build, the tests and ./start.sh use into platform/plugins:
# Debian's packages (installed by .ci/run) and a few bundles from Maven Central.
set -e
cd "$(dirname "$0")"
mkdir -p plugins
ln -sf /usr/lib/eclipse/plugins/*.jar plugins/
for j in atinject-jsr330-api geronimo-annotation-1.3-spec sac icu4j commons-jxpath servlet-api jna jna-platform xz \
         batik-css batik-util batik-i18n batik-gui-util batik-xml batik-dom batik-parser batik-awt-util; do
  ln -sf /usr/share/java/$j.jar plugins/
done
arch=$(uname -m | sed s/arm64/aarch64/)
for a in org.eclipse.platform:org.eclipse.swt{,.gtk.linux.$arch}:3.122.0 org.apache.felix:org.apache.felix.scr:2.2.4 \
         org.osgi:org.osgi.util.{promise,function}:1.2.0 org.osgi:org.osgi.service.{component:1.5.0,prefs:1.1.2,event:1.4.1,cm:1.6.1} \
         org.osgi:org.osgi.service.{device:1.1.1,metatype:1.4.1,provisioning:1.2.0,upnp:1.2.1,useradmin:1.1.1,wireadmin:1.0.2} \
         org.bouncycastle:{bcpg,bcprov,bcutil}-jdk18on:1.78.1 org.apache.servicemix.bundles:org.apache.servicemix.bundles.junit:4.13.2_1; do
  f=plugins/$(echo $a | cut -d: -f2)-$(echo $a | cut -d: -f3).jar
  [ -f $f ] || mvn -q -B dependency:copy -Dartifact=$a -DoutputDirectory=plugins
done
