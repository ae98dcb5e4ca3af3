#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs onto the class paths, compiles the resources
# with Debian's aapt, checks aapt's ids against the committed R.java and writes the Robolectric
# test config. Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_R=src/main/java/com/example/leansqlapplication/R.java
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar/res $T/generated-sources/r

res_args=() packages=()
unpack() { # unpack AAR $1 into $T/aar/res/<name>, its classes into $2
  local aar=$1 dest=$T/aar/res/$(basename "$1" .aar)
  rm -rf "$dest" && mkdir -p "$dest" && unzip -qo "$aar" -d "$dest"
  for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  rm -f "$aar"
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -n 1)
  # aapt1 rejects aapt2's <id name="x"/>.
  if [ -d "$dest/res" ]; then
    { grep -rl '<id name=' "$dest/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    res_args+=(-S "$dest/res")
  fi
  # androidx.fragment's R is committed (src/main/java/androidx/fragment/R.java).
  if [ "$pkg" != androidx.fragment ] && { [ -d "$dest/res" ] || [ -s "$dest/R.txt" ]; }; then
    packages+=("$pkg")
  fi
}
for aar in $T/aar/main/*.aar; do [ -f "$aar" ] && unpack "$aar" $T/classes; done
for aar in $T/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  if [ -d "$T/aar/res/$(basename "$aar" .aar)" ]; then rm -f "$aar"; else unpack "$aar" $T/test-classes; fi
done
# Only AARs copied in this run are listed; keep the list of earlier runs when nothing was copied.
if [ ${#res_args[@]} -gt 0 ]; then
  printf '%s\n' "${res_args[@]}" > $T/aar/res-args
  printf '%s\n' "${packages[@]}" | sort -u > $T/aar/packages
fi
mapfile -t res_args < $T/aar/res-args

rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I $FRAMEWORK \
  --extra-packages "$(paste -sd: $T/aar/packages)" \
  -J $T/generated-sources/r -F $T/resources.apk

# The committed R keeps its numbers: every field aapt also made must have the same value.
GEN_R=$T/generated-sources/r/com/example/leansqlapplication/R.java
python3 - "$APP_R" "$GEN_R" <<'EOF'
import re, sys
def fields(path):
    out, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and 'int[]' not in line: out[(cls, m.group(1))] = int(m.group(2), 0)
    return out
committed, generated = fields(sys.argv[1]), fields(sys.argv[2])
bad = [f"R.{c}.{n}: committed {v}, aapt {generated[(c, n)]}"
       for (c, n), v in committed.items() if (c, n) in generated and generated[(c, n)] != v]
if bad:
    sys.exit("aapt's resource ids differ from the committed R.java:\n" + "\n".join(bad))
EOF
rm "$GEN_R"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.example.leansqlapplication
EOF

# The server stand-in's key pair (stubs/), made at build time; also the tests' trust store.
[ -f $T/stub-keystore.p12 ] || bash stubs/keystore.sh $T/stub-keystore.p12
