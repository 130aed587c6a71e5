#!/usr/bin/env bash
# Makes AAR dependencies usable by plain Maven and compiles Android resources with aapt.
#  1. strips <type>aar</type> from the POMs in the local repo, so every androidx dependency is a plain jar dependency
#  2. for every AAR-packaged artifact Maven cannot find as .jar: downloads the .aar and stores its classes.jar
#     as <artifact>-<version>.jar next to it in the local repo (so 'mvn' puts it on compile + test class paths)
#  3. unpacks res/ and the manifests of all AARs on the test class path, runs aapt over app + library resources,
#     generating R.java for every library package (the app keeps its hand-written R.java, ids pinned by
#     res/values/public.xml), target/android/resources.ap_ and com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
REPO="${MAVEN_REPO_LOCAL:-$HOME/.m2/repository}"   # set MAVEN_REPO_LOCAL to use another local repository
MVN=(mvn -B -ntp "-Dmaven.repo.local=$REPO")
OUT="$PWD/target/android"
APP=com.prirevo.music
MANIFEST="$PWD/src/main/AndroidManifest.xml"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT"

pom_of() { local g=$1 a=$2 v=$3; echo "$REPO/${g//.//}/$a/$v/$a-$v.pom"; }

fetch_aars() { # args: g:a:v ... -> downloads the .aar files into $REPO
  local f="$OUT/fetch"; mkdir -p "$f"
  { echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>x</groupId><artifactId>aar-fetch</artifactId><version>1</version><dependencies>'
    for c in "$@"; do IFS=: read -r g a v <<<"$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done; echo '</dependencies></project>'; } > "$f/pom.xml"
  "${MVN[@]}" -q -f "$f/pom.xml" dependency:resolve
}

strip_aar_types() { # prints how many POMs it rewrote
  grep -rl --include='*.pom' '<type>aar</type>' "$REPO" 2>/dev/null > "$OUT/stripped.txt" || true
  [ -s "$OUT/stripped.txt" ] && tr '\n' '\0' < "$OUT/stripped.txt" | xargs -0 sed -i 's#<type>aar</type>##g'
  wc -l < "$OUT/stripped.txt"
}

ok=0
for i in $(seq 1 20); do
  strip_aar_types > /dev/null
  if "${MVN[@]}" dependency:list -DincludeScope=test -DoutputAbsoluteArtifactFilename=true \
       -DoutputFile="$OUT/deps.txt" > "$OUT/resolve.log" 2>&1; then ok=1; break; fi
  missing=()
  for m in $(grep -E 'could not be resolved|Could not find artifact' "$OUT/resolve.log" \
             | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.+-]+' | sort -u); do
    IFS=: read -r g a t v <<<"$m"
    pom=$(pom_of "$g" "$a" "$v")
    [ -f "${pom%.pom}.jar" ] && continue
    grep -q '<packaging>aar</packaging>' "$pom" 2>/dev/null && missing+=("$g:$a:$v")
  done
  if [ ${#missing[@]} -eq 0 ]; then
    # graph collection stopped early and fetched new POMs: strip and retry
    [ "$(strip_aar_types)" != 0 ] && continue
    break
  fi
  echo "prep: round $i: ${#missing[@]} AARs -> classes.jar"
  fetch_aars "${missing[@]}"
  for c in "${missing[@]}"; do IFS=: read -r g a v <<<"$c"
    d="$REPO/${g//.//}/$a/$v"
    if unzip -l "$d/$a-$v.aar" classes.jar >/dev/null 2>&1; then unzip -p "$d/$a-$v.aar" classes.jar > "$d/$a-$v.jar.tmp"
    else (t=$(mktemp -d); mkdir -p "$t/META-INF"; cd "$t"; zip -q -r "$d/$a-$v.jar.tmp" META-INF); fi
    mv "$d/$a-$v.jar.tmp" "$d/$a-$v.jar"
  done
done
[ $ok = 1 ] || { echo "prep: dependency resolution failed, see $OUT/resolve.log"; grep ERROR "$OUT/resolve.log" | head; exit 1; }

# 3. resources: app res first (highest priority), then every AAR's res
rm -rf "$OUT/aar" "$PWD/target/generated-sources/r"; mkdir -p "$OUT/aar" "$PWD/target/generated-sources/r"
sargs=(); pkgs=()
for jar in $(grep -oE '/[^ ]+\.jar' "$OUT/deps.txt" | sort -u); do
  aar="${jar%.jar}.aar"; pom="${jar%.jar}.pom"
  grep -q '<packaging>aar</packaging>' "$pom" 2>/dev/null || continue
  [ -f "$aar" ] || continue   # KMP root artifacts ship a metadata-only .jar
  x="$OUT/aar/$(basename "${jar%.jar}")"; mkdir -p "$x"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$x" 2>/dev/null || true
  p=$(grep -oE 'package="[^"]+"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ "$p" != "$APP" ] && pkgs+=("$p")
  [ -d "$x/res" ] && sargs+=(-S "$x/res")
done
# framework-res.apk from Debian is API 29: drop attributes it does not know
grep -rlZ 'android:lStar' "$OUT/aar" 2>/dev/null | xargs -0 -r sed -i '/android:lStar/d' || true
# aapt (v1) does not know the aapt2 short form <id name="x"/>
grep -rlZ '<id name=' "$OUT/aar" 2>/dev/null | xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S src/main/res "${sargs[@]}" -I "$FW" \
  --min-sdk-version 21 --target-sdk-version 35 --extra-packages "$extra" \
  -F "$OUT/resources.ap_" -J "$PWD/target/generated-sources/r"
# the app's own R is the hand-written src/main/java/com/prirevo/music/R.java
rm -f "$PWD/target/generated-sources/r/${APP//.//}/R.java"
mkdir -p "$OUT/test-config/com/android/tools"
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP
P
echo "prep: ok (${#pkgs[@]} library packages)"
