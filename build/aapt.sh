#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (compile scope into target/classes, test scope into target/test-classes) and runs
# Debian's aapt over the app's res, manifest and assets plus the AARs' res: R classes go to
# target/generated-sources/r, the resource apk that Robolectric reads to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aapt-gen" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aapt-gen" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res=() pkgs=()
for scope in compile test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # support-v4's umbrella jar is empty
      [ -f "$jar" ] && [ "$(unzip -Z1 "$jar" 2>/dev/null | grep -cv '^META-INF/')" != 0 ] || continue
      unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ "$scope" = compile ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/aapt-gen" --extra-packages "$extra" -F "$T/resources.ap_"
# only aapt's R classes: the app's own Manifest.java stays the one in src/main/java
(cd "$T/aapt-gen" && find . -name R.java -exec cp --parents {} ../generated-sources/r/ \;)
# the relay stand-in's certificate, trusted by the JVM that runs the app
if [ ! -f "$T/relay.jks" ]; then
  keytool -genkeypair -alias relay -keyalg RSA -keysize 2048 -validity 3650 -dname CN=ws.pusherapp.com \
    -ext SAN=dns:ws.pusherapp.com -keystore "$T/relay.jks" -storepass changeit -keypass changeit -noprompt
fi
