M/m1.tg
6/m1.s
