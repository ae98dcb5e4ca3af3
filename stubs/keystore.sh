#!/bin/sh
# Stands in for the servers' certificates: makes a self-signed RSA key pair for the stub server
# (stubs/java/stubs/ServerStub.java) whose SAN names every host in stubs/hosts and 127.0.0.1.
# Usage: stubs/keystore.sh OUT.p12   (PKCS12, store and key password "changeit")
set -e
out="$1"
[ -n "$out" ] || { echo "usage: $0 OUT.p12" >&2; exit 2; }
rm -f "$out"
mkdir -p "$(dirname "$out")"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=lessons.example" \
  -ext "SAN=dns:localhost,dns:lessons.example,dns:practice-server.example,dns:sql-practice.example,dns:attempts.example,dns:practice-api.example,dns:practice-host.example,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$out" -storepass changeit -keypass changeit
