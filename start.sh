#!/bin/bash
# Starts the OpenOCD stand-in (stubs/OpenOcdStub.java) on localhost:4444 and the Eclipse 4.26 IDE
# workbench, with the plug-in built by the README's build command, on the current DISPLAY.
cd "$(dirname "$0")"
java stubs/OpenOcdStub.java &
trap "kill $!" EXIT
for jar in platform/plugins/*.jar com.st.debug.ui.memory.view/target/com.st.debug.ui.memory.view-*.jar; do
	case $jar in
		*/org.eclipse.osgi_*) continue ;;
		*/org.apache.felix.scr-*|*/org.eclipse.equinox.common_*|*/org.eclipse.equinox.event_*) start=@2:start ;;
		*/org.eclipse.core.runtime_*) start=@start ;;
		*) start= ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$PWD/$jar$start"
done
mkdir -p target/eclipse/configuration
cat > target/eclipse/configuration/config.ini <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI
java -jar platform/plugins/org.eclipse.osgi_*.jar -clean -configuration target/eclipse/configuration -data target/eclipse/workspace
