#!/usr/bin/env bash
# Fast compile-only check of the main sources (Kotlin + Compose plugin), safe to run by several
# people at once: it writes only into its own output directory, never into target/classes.
#
#   build/check.sh [OUT_DIR] [GREP_PATTERN]
#
# OUT_DIR       where kotlinc writes classes (default: a fresh temp dir, removed afterwards)
# GREP_PATTERN  only print error lines matching this (grep -E), e.g. 'chat/|update/'
#
# Prints only the compiler's error lines (`e: file:///...:line:col message`), the count on stderr;
# exits 0 when there are no errors (in the filtered set, if a pattern is given), 1 otherwise.
#
# Needs `mvn generate-sources` (or any later phase) to have run once: it uses the extracted AARs
# (target/aar/main/*/classes.jar, libs/*.jar), the aapt R classes (target/generated-sources/aapt)
# and the jar class path written by maven-dependency-plugin (target/check/classpath.txt).
# Library classes are taken from the AARs' jars, not from target/classes, so that stale app classes
# from an earlier `mvn compile` can't hide errors.
set -uo pipefail

BASEDIR=$(cd "$(dirname "$0")/.." && pwd)
TARGET=$BASEDIR/target
KOTLIN_VERSION=2.2.21
M2=${M2_REPO:-$HOME/.m2/repository}
PATTERN=${2:-}

if [ -n "${1:-}" ]; then
    OUT=$1
    mkdir -p "$OUT"
    CLEAN_OUT=0
else
    OUT=$(mktemp -d /tmp/check-kt.XXXXXX)
    CLEAN_OUT=1
fi
LOG=$(mktemp /tmp/check-kt-log.XXXXXX)
cleanup() { rm -f "$LOG"; [ "$CLEAN_OUT" = 1 ] && rm -rf "$OUT"; }
trap cleanup EXIT

if [ ! -f "$TARGET/check/classpath.txt" ] || [ ! -d "$TARGET/generated-sources/aapt" ] \
    || ! ls "$TARGET"/aar/main/*/classes.jar >/dev/null 2>&1; then
    echo "check.sh: run 'mvn generate-sources' once first (target/aar, target/generated-sources/aapt, target/check/classpath.txt missing)" >&2
    exit 2
fi

# --- the compiler's own class path (artifacts that kotlin-maven-plugin also uses) ------------
art() { # group artifact version -> path (fetched once with mvn if missing)
    local g=$1 a=$2 v=$3
    local p="$M2/${g//.//}/$a/$v/$a-$v.jar"
    if [ ! -f "$p" ]; then
        mvn -q -B dependency:get -Dartifact="$g:$a:$v" -Dtransitive=false >&2 || true
    fi
    echo "$p"
}
KOTLINC_CP=$(art org.jetbrains.kotlin kotlin-compiler-embeddable $KOTLIN_VERSION)
KOTLINC_CP=$KOTLINC_CP:$(art org.jetbrains.kotlin kotlin-stdlib $KOTLIN_VERSION)
KOTLINC_CP=$KOTLINC_CP:$(art org.jetbrains.kotlin kotlin-script-runtime $KOTLIN_VERSION)
KOTLINC_CP=$KOTLINC_CP:$(art org.jetbrains.kotlin kotlin-reflect 1.6.10)
KOTLINC_CP=$KOTLINC_CP:$(art org.jetbrains.kotlin kotlin-daemon-embeddable $KOTLIN_VERSION)
KOTLINC_CP=$KOTLINC_CP:$(art org.jetbrains.kotlinx kotlinx-coroutines-core-jvm 1.8.1)
KOTLINC_CP=$KOTLINC_CP:$(art org.jetbrains annotations 23.0.0)
COMPOSE_PLUGIN=$(art org.jetbrains.kotlin kotlin-compose-compiler-plugin-embeddable $KOTLIN_VERSION)

# --- the class path of the app ---------------------------------------------------------------
CP=$(tr -d '\n' < "$TARGET/check/classpath.txt")
for jar in "$TARGET"/aar/main/*/classes.jar "$TARGET"/aar/main/*/libs/*.jar; do
    [ -f "$jar" ] && CP=$CP:$jar
done

java -Xmx2g -XX:+UseSerialGC -XX:TieredStopAtLevel=1 -Xss8m \
    -Dorg.jetbrains.kotlin.cliMessageRenderer=GradleStyle -cp "$KOTLINC_CP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -nowarn \
    -jvm-target 17 \
    -module-name agent \
    -Xplugin="$COMPOSE_PLUGIN" \
    -opt-in=kotlin.RequiresOptIn \
    -opt-in=androidx.compose.foundation.layout.ExperimentalLayoutApi \
    -opt-in=androidx.compose.material3.ExperimentalMaterial3Api \
    -opt-in=androidx.compose.foundation.ExperimentalFoundationApi \
    -opt-in=androidx.compose.ui.ExperimentalComposeUiApi \
    -cp "$CP" \
    -d "$OUT" \
    "$BASEDIR/src/main/java" "$TARGET/generated-sources/aapt" > "$LOG" 2>&1
rc=$?

# error lines only; a crash of the compiler itself (no e: line but rc != 0) is shown whole
if ! grep -q '^e: ' "$LOG" && [ $rc -ne 0 ]; then
    cat "$LOG" >&2
    exit $rc
fi
if [ -n "$PATTERN" ]; then
    errors=$(grep '^e: ' "$LOG" | grep -E -- "$PATTERN")
else
    errors=$(grep '^e: ' "$LOG")
fi
n=0
[ -n "$errors" ] && n=$(printf '%s\n' "$errors" | wc -l) && printf '%s\n' "$errors"
echo "check.sh: $n error(s)${PATTERN:+ matching '$PATTERN'} (total $(grep -c '^e: ' "$LOG"))" >&2
[ "$n" -eq 0 ]
