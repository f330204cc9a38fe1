#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, called by pom.xml at generate-sources:
# unpacks the AAR dependencies into target/classes, links src/main/res with Debian's aapt
# (R.java for the app and every library package, and resources.ap_ for Robolectric), and makes
# the self-signed certificate and hosts file that point the backend's names at the stub backend.
set -euo pipefail
target=$1
aars=$target/aar
mkdir -p "$target/classes"
if [ ! -f "$aars/unpacked" ]; then
  for f in $(find "$aars/repo" -name '*.aar'); do
    d=$aars/x/$(echo "${f#$aars/repo/}" | tr / _)
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
    done
  done
  rm -rf "$target/classes/META-INF"
  touch "$aars/unpacked"
fi

res=() packages=com.melviria.lounger.partymode
for d in "$aars"/x/*; do
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$d" in *x/androidx_*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"

certs=$target/certs
if [ ! -f "$certs/trust.p12" ]; then
  mkdir -p "$certs"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.backend.example \
    -ext SAN=dns:app.backend.example,dns:backend.example -storetype PKCS12 \
    -keystore "$certs/server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias backend -keystore "$certs/server.p12" -storepass changeit -file "$certs/server.crt"
  keytool -importcert -noprompt -alias backend -file "$certs/server.crt" -storetype PKCS12 \
    -keystore "$certs/trust.p12" -storepass changeit
fi
echo "127.0.0.1 localhost app.backend.example backend.example" > "$target/hosts"
