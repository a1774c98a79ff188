#!/usr/bin/env bash
# Starts one job through the platform stand-in's host, kd.bos.service.Host (see README.md).
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
cp="$root/target/classpath.txt"
# Builds first when there is no build yet or a source changed since.
if [ ! -f "$cp" ] || [ -n "$(find "$root/pom.xml" "$root/src/main" "$root/stubs" -newer "$cp" -print -quit)" ]; then
    if ! out=$(mvn -B -q -f "$root/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$cp" 2>&1); then
        echo "$out" >&2
        exit 1
    fi
fi
exec java -Dkd.db.url="${KD_DB_URL:-jdbc:h2:$root/target/kd;MODE=MySQL;DB_CLOSE_DELAY=-1}" ${JAVA_OPTS:-} \
    -cp "$root/target/classes:$(cat "$cp")" kd.bos.service.Host "$@"
