# The shop (right soft key in battle): "init" lists the items, "main" gives the chosen one's
# details, "send" buys it through the SMS billing service.
:init
setNoteImgOption 13 "疯狂怒气：开通后每关开始时怒气全满，怒气满时可随时按0键释放。" 14 "疯狂炮弹：立即获得一个多发炮弹道具，一次发射三枚炮弹。" 2
end

:main
getSelect
if 13 anger
setNoteInfo 2 "疯狂炮弹" "疯狂炮弹/n立即获得一个多发炮弹道具，放入道具栏，一次发射三枚炮弹。/n资费2元，按左软键购买。|购买疯狂炮弹，资费2元。"
end

:anger
setNoteInfo 2 "疯狂怒气" "疯狂怒气/n开通后每关开始时怒气全满，并可多次释放怒气。/n资费2元，按左软键购买。|开通疯狂怒气，资费2元。"
end

:send
sendSms
if 1 paid
setCue "购买未成功"
end

:paid
getSelect
if 13 paidAnger
addShortcut 3
setCue "购买成功，疯狂炮弹已放入道具栏"
end

:paidAnger
setIsAnger true
setCue "购买成功，疯狂怒气已开通"
end
