#!/usr/bin/env bash
# AAR dependencies -> something plain Maven + javac/kotlinc + Robolectric can use. Called by
# exec-maven-plugin in generate-sources; needs bash, unzip, sed, awk and Debian's aapt (v1) +
# android-framework-res. Steps:
#  1. unzip each AAR (lists in Maven's resolution order, written by dependency:build-classpath);
#  2. unzip its classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-scoped AARs, e.g. androidx.test:monitor from Robolectric);
#  3. patch its res/ so aapt v1 with the Android 10 (API 29) framework accepts it;
#  4. ONE aapt run -> the app's R.java, R.txt (all symbols + ids) and the resource APK that
#     Robolectric loads (test_config.properties: android_resource_apk); then each library's
#     R.java = the app's ids filtered by the library's R.txt (what AGP does), so ids all agree.
#  5. Debian's aidl turns each .aidl file of <aidl-dir> into Java beside R.java.
# Usage: android-res.sh <main-aar-list> <test-aar-list> <AndroidManifest.xml> <res-dir> <target-dir> <aidl-dir>
set -euo pipefail
MAIN_LIST=$1 TEST_LIST=$2 MANIFEST=$3 APP_RES=$4 T=$5 AIDL_DIR=$6
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
W=$T/aar                          # unpacked AARs, symbol lists, aapt's R.txt
GEN=$T/generated-sources/aapt     # R.java files (a compile source root, see pom)
STAMP=$W/.done

if [ -f "$STAMP" ] && [ -d "$T/classes" ] &&
   [ -z "$(find "$MANIFEST" "$APP_RES" "$(dirname "$APP_RES")/assets" "$MAIN_LIST" "$TEST_LIST" "$AIDL_DIR" "$0" -newer "$STAMP" | head -1)" ]; then
  echo "android-res: up to date"; exit 0
fi
rm -rf "$W" "$GEN"; mkdir -p "$W/symbols" "$GEN" "$T/classes" "$T/test-classes"
RES_ARGS=()
ASSETS=$(dirname "$APP_RES")/assets   # src/main/assets: fonts read with createFromAsset
if [ -d "$ASSETS" ]; then RES_ARGS+=(-A "$ASSETS"); fi

unpack() { # <aar> <dir for its classes>
  local aar=$1 out=$2 d pkg j
  d="$W/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out"; fi
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    # API 29 framework: drop resource variants for API 30+ (they use framework resources that
    # API 29 lacks, e.g. material's values-v31 -> @android:color/system_neutral1_*)
    find "$d/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
    # aapt2-era syntax that aapt v1 rejects
    find "$d/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
    # @id/x used above its @+id/x in the same layout: aapt v1 needs @+id there
    find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then cat "$d/R.txt" >> "$W/symbols/$pkg"
  elif [ -d "$d/res" ]; then echo "*" >> "$W/symbols/$pkg"; fi   # no R.txt: give it every symbol
}

IFS=: read -r -a MAIN_AARS < "$MAIN_LIST" || true
IFS=: read -r -a TEST_AARS < "$TEST_LIST" || true
for a in "${MAIN_AARS[@]}"; do if [ -n "$a" ]; then unpack "$a" "$T/classes"; fi; done
for a in "${TEST_AARS[@]}"; do if [ -n "$a" ]; then unpack "$a" "$T/test-classes"; fi; done

# app res first (wins), then the AARs' res in dependency order; --auto-add-overlay lets the
# later -S folders add resources instead of only overriding them
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" -I "$FRAMEWORK" -S "$APP_RES" "${RES_ARGS[@]}" \
  -J "$GEN" --output-text-symbols "$W" -F "$T/resources.ap_" 2>&1 | { grep -v 'libpng warning' || true; }

# (aapt --extra-packages would instead write the full ~45k-line R once per library: ~20 s of javac)
for f in "$W"/symbols/*; do
  [ -e "$f" ] || continue
  pkg=$(basename "$f"); mkdir -p "$GEN/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { if ($1 == "*") all = 1; else want[$2 " " $3] = 1; next }
    all || ($2 " " $3) in want {
      v = $4; for (i = 5; i <= NF; i++) v = v " " $i
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' "$f" "$W/R.txt" > "$GEN/${pkg//.//}/R.java"
done

find "$AIDL_DIR" -name '*.aidl' -print0 | xargs -0 -r -n1 aidl -I"$AIDL_DIR" -o "$GEN"

touch "$STAMP"
echo "android-res: $(ls "$W/symbols" | wc -l) library R classes; $T/resources.ap_"
