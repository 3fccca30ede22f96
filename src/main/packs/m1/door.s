M/m2.tg
6/m2.s
