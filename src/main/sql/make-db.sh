#!/bin/sh
# Makes src/main/assets/*.db from the SQL beside this script (needs sqlite3).
set -e
cd "$(dirname "$0")"
for name in zakon_orujie fz_orujie_user; do
    rm -f "../assets/$name.db"
    sqlite3 -bail "../assets/$name.db" < "$name.sql"
done
