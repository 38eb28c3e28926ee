# The title screen's menu. "init" gives the words and the help text; "main" does what the
# chosen word says (its index from getMenuSelect; 0 opens hero select in the game itself).
:init
initMenuWord "开始游戏" "音乐" "帮助" "关于" "更多游戏" "退出" 6
setHelpText "按键控制/n瞄准：方向键上、下或数字键2、8/n转身、看地图：方向键左、右或数字键4、6/n蓄力发射：按住确定键或数字键5，松开发射/n道具：数字键1、3、7、9/n怒气：数字键0/n游戏菜单：左软键/n商城：右软键"
end

:main
getMenuSelect
if 1 music
getMenuSelect
if 2 help
getMenuSelect
if 3 about
getMenuSelect
if 4 more
getMenuSelect
if 5 exit
end

:music
setMainState 7
end

:help
toHelp
end

:about
setText "回合制炮击游戏。调整角度和力度，击退来犯的敌人，保护你的基地。/n共二十关，每关按得分评一到三星。"
end

:more
setMore "http://localhost/" true
end

:exit
setMainState 4
end
