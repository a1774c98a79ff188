#!/usr/bin/env bash
# Starts one job through the platform stand-in's host, kd.bos.service.Host (see README.md).
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
mvn -B -q -Dstyle.color=never -f "$root/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$root/target/classpath.txt" >&2
exec java -Dkd.db.url="${KD_DB_URL:-jdbc:h2:$root/target/kd;MODE=MySQL;DB_CLOSE_DELAY=-1}" ${JAVA_OPTS:-} \
    -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" kd.bos.service.Host "$@"
