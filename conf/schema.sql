-- Schema of the H2 database, run by the db.url INIT on every connect: keep every statement idempotent.

-- [build]

-- [spool]

-- [smtp]

-- [send]

-- [mq]

-- [log]

-- [kakao]

