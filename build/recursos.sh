#!/usr/bin/env bash
# Unpacks the AARs in target/aar, puts their classes on the class path and runs Debian's aapt over the app's
# resources and theirs, plus the assets: R for raldetec.argos and every library package, plus Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"; mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pacotes=()
for aar in "$t"/aar/*.aar; do
	d=$t/aar-x/$(basename "$aar" .aar)
	mkdir -p "$d"; unzip -qo "$aar" -d "$d"
	[[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
	if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
		res+=(-S "$d/res")
		pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	fi
done
# The empty orders database goes into the assets twice (ArgosPedidos.db3 and PedidosInicial.db3): DataBaseHelper copies
# it when a database file can't be opened.
rm -rf "$t/assets"; mkdir -p "$t/assets"; [[ -d src/main/assets ]] && cp -r src/main/assets/. "$t/assets/"
sqlite3 "$t/assets/ArgosPedidos.db3" < src/main/sql/ArgosPedidos.sql; cp "$t/assets/ArgosPedidos.db3" "$t/assets/PedidosInicial.db3"
extra=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
	-S src/main/res "${res[@]}" -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROP
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=raldetec.argos
PROP
# Certificate of the sync-server stand-in (stubs/), made once per target/: no key is committed.
[[ -f $t/servidor.p12 ]] || keytool -genkeypair -keystore "$t/servidor.p12" -storetype PKCS12 -storepass argos-teste \
	-alias servidor -keyalg RSA -validity 3650 -dname CN=sync-server.example \
	-ext SAN=dns:localhost,dns:sync.example,dns:sync-server.example,dns:servidor.example,dns:cobranca.example,ip:127.0.0.1 2>/dev/null
