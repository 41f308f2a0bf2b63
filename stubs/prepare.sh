#!/usr/bin/env bash
# Stands in for the app's server (test stub, not shipped): makes what the stub server needs, once.
#   <out>/stub.p12         self-signed RSA key + certificate for the four hosts (password changeit)
#   <out>/truststore.p12   PKCS12 trust store holding that certificate (password changeit)
#   <out>/update.apk       the update the stub's update host serves (com.nordafen.agent, versionCode 364),
#                          signed with that key (stubs/SignApk.java, apksig)
# Usage: stubs/prepare.sh <out dir> <apksig jar>. Files already present are kept.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="$1"
apksig="$2"
mkdir -p "$out"
pass=changeit

if [ ! -f "$out/stub.p12" ] || [ ! -f "$out/truststore.p12" ]; then
    rm -f "$out/stub.p12" "$out/truststore.p12" "$out/stub.crt"
    keytool -genkeypair -keystore "$out/stub.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" \
        -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=northwind.example" \
        -ext "SAN=DNS:northwind.example,DNS:fernvale.example,DNS:agent-api.example,DNS:updates.example,DNS:localhost,IP:127.0.0.1" \
        >/dev/null 2>&1
    keytool -exportcert -keystore "$out/stub.p12" -storetype PKCS12 -storepass "$pass" -alias stub -rfc -file "$out/stub.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass "$pass" \
        -alias stub -file "$out/stub.crt" >/dev/null 2>&1
fi

if [ ! -f "$out/update.apk" ]; then
    aapt package -f -M "$here/update/AndroidManifest.xml" \
        -I /usr/share/android-framework-res/framework-res.apk -F "$out/unsigned.apk"
    java -cp "$apksig" "$here/SignApk.java" "$out/stub.p12" "$out/unsigned.apk" "$out/update.apk"
fi
