#!/usr/bin/env bash
# Android resource/library preparation for the Maven build (run by exec-maven-plugin in
# generate-sources; see pom.xml and /work/shared/BUILD.md).
#
#   build/prepare.sh [BASEDIR] [TARGET] [CLASSES] [TEST_CLASSES] [AAPT_GEN]
#
# 1. unzips every AAR copied by maven-dependency-plugin (target/aars/{main,test}/*.aar)
#    into target/aar/{main,test}/NAME and patches its res/values/values.xml for aapt v1;
# 2. runs aapt once over src/main/res + every AAR res dir: library R classes into AAPT_GEN
#    (NOT com.nordafen.agent.R: the hand-written R.java is the app's), resource table into
#    target/res.ap_;
# 3. unzips every main classes.jar + libs/*.jar into CLASSES and every test one into TEST_CLASSES;
# 4. writes TEST_CLASSES/com/android/tools/test_config.properties for Robolectric.
# Each step is skipped when its inputs haven't changed, so repeated runs are cheap.
set -euo pipefail

BASEDIR=$(cd "${1:-$(dirname "$0")/..}" && pwd)
TARGET=${2:-$BASEDIR/target}
CLASSES=${3:-$TARGET/classes}
TEST_CLASSES=${4:-$TARGET/test-classes}
GEN=${5:-$TARGET/generated-sources/aapt}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
RES_APK=$TARGET/res.ap_

log() { echo "[prepare] $*"; }

# --- tools (Debian packages) -------------------------------------------------------------
need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
[ -f "$FRAMEWORK_RES" ] || need+=(android-framework-res)
if [ ${#need[@]} -gt 0 ]; then
    if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
        log "installing ${need[*]}"
        export DEBIAN_FRONTEND=noninteractive
        apt-get install -y -q "${need[@]}" >/dev/null 2>&1 \
            || { apt-get update -q >/dev/null 2>&1; apt-get install -y -q "${need[@]}" >/dev/null; }
    else
        echo "[prepare] missing: ${need[*]} (apt-get install ${need[*]})" >&2
        exit 1
    fi
fi

# --- 1. unzip + patch AARs --------------------------------------------------------------
for kind in main test; do
    mkdir -p "$TARGET/aar/$kind"
    shopt -s nullglob
    for aar in "$TARGET/aars/$kind"/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$TARGET/aar/$kind/$name
        if [ -f "$dir/.unzipped" ] && [ "$dir/.unzipped" -nt "$aar" ]; then continue; fi
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 rejects <id name="x"/> and the API 31 attr android:lStar
        for v in "$dir"/res/values/values.xml; do
            [ -f "$v" ] || continue
            sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
                "$v"
        done
        touch "$dir/.unzipped"
    done
    shopt -u nullglob
done

# --- 2. aapt -----------------------------------------------------------------------------
res_args=()
pkgs=()
for kind in main; do
    for dir in "$TARGET/aar/$kind"/*/; do
        dir=${dir%/}
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res_args+=(-S "$dir/res")
        fi
        # an R class is needed for every library whose code refers to its R (non-empty R.txt)
        if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
            p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
            [ -n "$p" ] && pkgs+=("$p")
        fi
    done
done
# test AARs: they carry no resources that need linking here; give them an R class if needed
for dir in "$TARGET/aar/test"/*/; do
    dir=${dir%/}
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
        p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$p" ] && pkgs+=("$p")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'androidx.core' | grep -vx 'com.nordafen.agent' | sort -u | paste -sd: -)

need_aapt=1
if [ -f "$RES_APK" ] && [ -d "$GEN" ]; then
    if [ -z "$(find "$APP_RES" "$MANIFEST" "$TARGET/aar" "$0" -newer "$RES_APK" -print -quit 2>/dev/null)" ]; then
        need_aapt=0
    fi
fi
if [ $need_aapt = 1 ]; then
    log "aapt: app res + ${#res_args[@]} res args, R classes for androidx.core + $(echo "$extra" | tr ':' '\n' | grep -c .) packages"
    tmp_gen=$GEN.tmp.$$
    rm -rf "$tmp_gen"
    mkdir -p "$tmp_gen"
    aapt package -f -m --auto-add-overlay --non-constant-id \
        -M "$MANIFEST" \
        -S "$APP_RES" "${res_args[@]}" \
        -I "$FRAMEWORK_RES" \
        -J "$tmp_gen" \
        --custom-package androidx.core \
        --extra-packages "$extra" \
        -F "$RES_APK.tmp"
    if [ -f "$tmp_gen/com/nordafen/agent/R.java" ]; then
        echo "[prepare] aapt generated com/nordafen/agent/R.java: must not happen" >&2
        exit 1
    fi
    rm -rf "$GEN"
    mv "$tmp_gen" "$GEN"
    mv "$RES_APK.tmp" "$RES_APK"
fi

# --- 3. library classes onto the class paths ----------------------------------------------
extract() { # kind outdir
    local kind=$1 out=$2 stamps="$2/.aar-stamps"
    mkdir -p "$out" "$stamps"
    for dir in "$TARGET/aar/$kind"/*/; do
        dir=${dir%/}
        local name
        name=$(basename "$dir")
        if [ -f "$stamps/$name" ] && [ "$stamps/$name" -nt "$dir/.unzipped" ]; then continue; fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*/module-info.class'
        done
        touch "$stamps/$name"
    done
}
extract main "$CLASSES"
extract test "$TEST_CLASSES"

# --- 4. Robolectric's class-path config --------------------------------------------------
cfg=$TEST_CLASSES/com/android/tools/test_config.properties
mkdir -p "$(dirname "$cfg")"
new="android_merged_manifest=$MANIFEST
android_resource_apk=$RES_APK"
if [ ! -f "$cfg" ] || [ "$(cat "$cfg")" != "$new" ]; then
    printf '%s\n' "$new" > "$cfg"
fi
log "ok: $(ls "$TARGET/aar/main" | wc -l) main + $(ls "$TARGET/aar/test" | wc -l) test AARs"
