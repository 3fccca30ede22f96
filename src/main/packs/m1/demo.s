7demo,0
9demo=1,done
8demo,1
E
7cnt,0
8cnt,2,+
8cnt,3,*
8cnt,1,-
8cnt,5,/
9cnt!1,bad
J要听长老讲故事吗？,2,要,不要
9answer=0,yes
Q你拒绝了,600,0
:walk
yes:
4很久很久以前……,600
walk:
<npc,u,9,10
B7,r,1
A7,l
c7,8
C7,true
L7,/talk.s
F d,1
>u
@7
=8,0,4
Ttrue
Tfalse
Y0,1
`map,true
`map,false
\r,9,9
7rnd,0
[rnd,6
d true
e false
f false
g false
?0,2,2,1
S3,10
W300
V
]
^5
h5
i10
b10
5100,false
21
_1
U
done:
;
bad:
4变量出错,600
