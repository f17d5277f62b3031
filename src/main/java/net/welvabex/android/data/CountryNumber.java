package net.welvabex.android.data;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * 国家代码
 */
public class CountryNumber {
//    0.阿富汗[AF]
//    1.奥兰群岛[AX]
//    2.阿尔巴尼亚[AL]
//    3.阿尔及利亚[DZ]
//    4.美属萨摩亚[AS]
//    5.安道尔[AD]
//    6.安哥拉[AO]
//    7.安圭拉[AI]
//    8.南极洲[AQ]
//    9.安提瓜和巴布达[AG]
//    10.阿根廷[AR]
//    11.亚美尼亚[AM]
//    12.阿鲁巴岛[AW]
//    13.澳大利亚[AU]
//    14.奥地利[AT]
//    15.阿塞拜疆[AZ]
//    16.巴哈马[BS]
//    17.巴林[BH]
//    18.孟加拉国[BD]
//    19.巴巴多斯岛[BB]
//    20.白俄罗斯[BY]
//    21.比利时[BE]
//    22.伯利兹[BZ]
//    23.贝宁[BJ]
//    24.百慕大群岛[BM]
//    25.不丹[BT]
//    26.玻利维亚[BO]
//    27.波黑波斯尼亚[BA]
//    28.博茨瓦纳[BW]
//    29.巴西[BR]
//    30.英属印度洋领地[IO]
//    31.英属维尔京群岛[VG]
//    32.文莱[BN]
//    33.保加利亚[BG]
//    34.布基纳法索（上沃尔特）[BF]
//    35.布隆迪[BI]
//    36.柬埔寨[KH]
//    37.喀麦隆[CM]
//    38.加拿大[CA]
//    39.佛得角[CV]
//    40.开曼群岛[KY]
//    41.中非[CF]
//    42.乍得[TD]
//    43.智利[CL]
//    44.中国[CN]
//    45.圣诞岛[CX]
//    46.科科斯群岛（基灵群岛）[CC]
//    47.哥伦比亚[CO]
//    48.科摩罗[KM]
//    49.刚果[CG]
//    50.刚果[CD]
//    51.库克群岛[CK]
//    52.哥斯达黎加[CR]
//    53.科特迪瓦[CI]
//    54.克罗地亚[HR]
//    55.古巴[CU]
//    56.塞浦路斯[CY]
//    57.捷克[CZ]
//    58.丹麦[DK]
//    59.吉布提（法属索马里兰）[DJ]
//    60.多米尼克[DM]
//    61.多米尼加[DO]
//    62.厄瓜多尔[EC]
//    63.埃及[EG]
//    64.萨尔瓦多[SV]
//    65.赤道几内亚[GQ]
//    66.厄立特里亚[ER]
//    67.爱沙尼亚[EE]
//    68.埃塞俄比亚[ET]
//    69.福克兰群岛[FK]
//    70.法罗群岛[FO]
//    71.斐济[FJ]
//    72.芬兰[FI]
//    73.法国[FR]
//    74.法属圭亚那[GF]
//    75.法属波利尼西亚[PF]
//    76.加蓬[GA]
//    77.冈比亚[GM]
//    78.格鲁吉亚[GE]
//    79.德国[DE]
//    80.加纳[GH]
//    81.直布罗陀[GI]
//    82.希腊[GR]
//    83.格陵兰[GL]
//    84.格瑞那达[GD]
//    85.瓜得洛普[GP]
//    86.关岛[GU]
//    87.危地马拉[GT]
//    88.根西岛[GG]
//    89.几内亚[GN]
//    90.几内亚比绍[GW]
//    91.圭亚那[GY]
//    92.海地[HT]
//    93.洪都拉斯[HN]
//    94.中国香港[HK]
//    95.匈牙利[HU]
//    96.冰岛[IS]
//    97.印度[IN]
//    98.印度尼西亚[ID]
//    99.伊朗[IR]
//    100.伊拉克[IQ]
//    101.爱尔兰[IE]
//    102.曼恩岛[IM]
//    103.以色列[IL]
//    104.意大利[IT]
//    105.牙买加[JM]
//    106.日本[JP]
//    107.泽西岛[JE]
//    108.约旦[JO]
//    109.哈萨克斯坦[KZ]
//    110.肯尼亚[KE]
//    111.基里巴斯[KI]
//    112.科威特[KW]
//    113.柯尔克孜斯坦[KG]
//    114.老挝[LA]
//    115.拉托维亚[LV]
//    116.黎巴嫩[LB]
//    117.莱索托[LS]
//    118.利比里亚[LR]
//    119.利比亚[LY]
//    120.列支敦斯登[LI]
//    121.立陶宛[LT]
//    122.卢森堡[LU]
//    123.中国澳门[MO]
//    124.马其顿[MK]
//    125.马达加斯加[MG]
//    126.马拉维[MW]
//    127.马来西亚[MY]
//    128.马尔代夫.[MV]
//    129.马里[ML]
//    130.马耳他[MT]
//    131.马绍尔群岛[MH]
//    132.马提尼克 [MQ]
//    133.毛里塔尼亚[MR]
//    134.毛里求斯[MU]
//    135.马约特岛[YT]
//    136.墨西哥[MX]
//    137.密克罗尼西亚[FM]
//    138.摩尔多瓦[MD]
//    139.摩纳哥[MC]
//    140.蒙古[MN]
//    141.黑山[ME]
//    142.蒙特塞拉特岛[MS]
//    143.摩洛哥[MA]
//    144.莫桑比克[MZ]
//    145.缅甸[MM]
//    146.纳米比亚[NA]
//    147.瑙鲁[NR]
//    148.尼泊尔[NP]
//    149.荷兰[NL]
//    150.荷属安的列斯群岛（库拉索）[AN]
//    151.新喀里多尼亚[NC]
//    152.新西兰[NZ]
//    153.尼加拉瓜[NI]
//    154.尼日尔（下沃尔特）[NE]
//    155.尼日利亚[NG]
//    156.纽埃岛[NU]
//    157.诺福克岛[NF]
//    158.朝鲜[KP]
//    159.北马里亚纳群岛[MP]
//    160.挪威[NO]
//    161.阿曼[OM]
//    162.巴基斯坦[PK]
//    163.帕劳群岛[PW]
//    164.巴勒斯坦[PS]
//    165.巴拿马[PA]
//    166.巴布亚新几内亚[PG]
//    167.巴拉圭[PY]
//    168.秘鲁[PE]
//    169.菲律宾[PH]
//    170.波兰[PL]
//    171.葡萄牙[PT]
//    172.巴多黎各[PR]
//    173.卡塔尔[QA]
//    174.留尼汪岛[RE]
//    175.罗马尼亚[RO]
//    176.俄罗斯[RU]
//    177.卢旺达[RW]
//    178.圣海伦岛（阿森松岛）[SH]
//    179.圣基茨和尼维斯[KN]
//    180.圣卢西亚[LC]
//    181.圣皮埃尔和密克隆[PM]
//    182.圣文森特和格瑞那丁斯[VC]
//    183.萨摩亚[WS]
//    184.圣马利诺[SM]
//    185.圣多美和普林西比[ST]
//    186.沙特阿拉伯[SA]
//    187.塞内加尔[SN]
//    188.塞尔维亚共和国[RS]
//    189.塞舌尔[SC]
//    190.塞拉利昂[SL]
//    191.新加坡[SG]
//    192.斯洛伐克（斯洛伐克共和国）[SK]
//    193.斯洛文尼亚[SI]
//    194.所罗门群岛[SB]
//    195.索马里[SO]
//    196.南非[ZA]
//    197.韩国[KR]
//    198.西班牙[ES]
//    199.斯里兰卡[LK]
//    200.苏丹[SD]
//    201.苏里南[SR]
//    202.斯威士兰[SZ]
//    203.瑞典[SE]
//    204.瑞士[CH]
//    205.叙利亚[SY]
//    206.中国台湾[TW]
//    207.塔吉克斯坦[TJ]
//    208.坦桑尼亚[TZ]
//    209.泰国[TH]
//    210.东帝汶[TL]
//    211.多哥[TG]
//    212.托克劳[TK]
//    213.汤加[TO]
//    214.特立尼达和多巴哥[TT]
//    215.突尼斯[TN]
//    216.土耳其[TR]
//    217.土库曼斯坦[TM]
//    218.特克斯和凯科斯群岛[TC]
//    219.图瓦卢（埃利斯群岛）[TV]
//    220.美属维尔京群岛[VI]
//    221.乌干达[UG]
//    222.乌克兰[UA]
//    223.阿拉伯联合酋长国[AE]
//    224.英国[GB]
//    225.美国[US]
//    226.乌拉圭[UY]
//    227.乌兹别克斯坦[UZ]
//    228.瓦努阿图[VU]
//    229.梵蒂冈[VA]
//    230.委内瑞拉[VE]
//    231.越南[VN]
//    232.瓦利斯群岛和富图纳[WF]
//    233.西撒哈拉[EH]
//    234.也门[YE]
//    235.赞比亚[ZM]
//    236.津巴布韦（洛得西亚）[ZW]
    /**
     * ITNL_CODE Sorted by ISO 3166 order
     */
    private static final String[][] ITNL_CODE = { { "AF", "+93" },// 阿富汗
            { "AX", "+358" },// 奥兰群岛
            { "AL", "+355" },// 阿尔巴尼亚
            { "DZ", "+213" },// 阿尔及利亚
            { "AS", "+1+684" },// 美属萨摩亚
            { "AD", "+376" },// 安道尔
            { "AO", "+244" },// 安哥拉
            { "AI", "+1+264" },// 安圭拉岛
            { "AQ", "+672+1" },// 南极洲
            { "AG", "+1268" },// 安提瓜岛和巴布达
            { "AR", "+54" },// 阿根廷
            { "AM", "+374" },// 亚美尼亚
            { "AW", "+297" },// 阿鲁巴岛
            { "AU", "+61" },// 澳大利亚
            { "AT", "+43" },// 奥地利
            { "AZ", "+994" },// 阿塞拜疆
            { "BS", "+1+242" },// 巴哈马
            { "BH", "+973" },// 巴林
            { "BD", "+880" },// 孟加拉
            { "BB", "+1+246" },// 巴巴多斯岛
            { "BY", "+375" },// 白俄罗斯
            { "BE", "+32" },// 比利时
            { "BZ", "+501" },// 伯利兹
            { "BJ", "+229" },// 贝宁
            { "BM", "+1+441" },// 百慕大群岛
            { "BT", "+975" },// 不丹
            { "BO", "+591" },// 玻利维亚
            { "BA", "+387" },// 波黑
            { "BW", "+267" },// 博茨瓦纳
            { "BR", "+55" },// 巴西
            { "IO", "+246" },// 英属印度洋领地
            { "VG", "+1+284" },// 英属维尔京群岛
            { "BN", "+673" },// 文莱
            { "BG", "+359" },// 保加利亚
            { "BF", "+226" },// 布基纳法索
            { "BI", "+257" },// 布隆迪
            { "KH", "+855" },// 柬埔寨
            { "CM", "+237" },// 喀麦隆
            { "CA", "+1" },// 加拿大
            { "CV", "+238" },// 佛得角
            { "KY", "+1+345" },// 开曼群岛
            { "CF", "+236" },// 中非
            { "TD", "+235" },// 乍得
            { "CL", "+56" },// 智利
            { "CN", "+86" },// 中国
            { "CX", "+61+91" },// 圣诞岛
            { "CC", "+61+91" },// 科科斯（基灵群岛）
            { "CO", "+57" },// 哥伦比亚
            { "KM", "+269" },// 科摩罗
            { "CG", "+242" },// 刚果(布)
            { "CD", "+243" },// 刚果(金)
            { "CK", "+682" },// 库克群岛
            { "CR", "+506" },// 哥斯达黎加
            { "CI", "+225" },// 科特迪瓦
            { "HR", "+385" },// 克罗地亚
            { "CU", "+53" },// 古巴
            { "CY", "+357" },// 塞浦路斯
            { "CZ", "+420" },// 捷克
            { "DK", "+45" },// 丹麦
            { "DJ", "+253" },// 吉布提
            { "DM", "+1+767" },// 多米尼克
            { "DO", "+1+809" },// 多米尼加
            { "EC", "+593" },// 厄瓜多尔
            { "EG", "+20" },// 埃及
            { "SV", "+503" },// 萨尔瓦多
            { "GQ", "+240" },// 赤道几内亚
            { "ER", "+291" },// 厄立特里亚
            { "EE", "+372" },// 爱沙尼亚
            { "ET", "+251" },// 埃塞俄比亚
            { "FK", "+500" },// 福克兰群岛
            { "FO", "+298" },// 法罗群岛
            { "FJ", "+679" },// 斐济
            { "FI", "+358" },// 芬兰
            { "FR", "+33" },// 法国
            { "GF", "+594" },// 法属圭亚那
            { "PF", "+689" },// 法属波利尼西亚
            { "GA", "+241" },// 加蓬
            { "GM", "+220" },// 冈比亚
            { "GE", "+995" },// 格鲁吉亚
            { "DE", "+49" },// 德国
            { "GH", "+233" },// 加纳
            { "GI", "+350" },// 直布罗陀
            { "GR", "+30" },// 希腊
            { "GL", "+299" },// 格陵兰
            { "GD", "+1+473" },// 格林纳达
            { "GP", "+590" },// 瓜德罗普
            { "GU", "+1-671" },// 关岛
            { "GT", "+502" },// 危地马拉
            { "GG", "+44" },// 根西岛
            { "GN", "+224" },// 几内亚
            { "GW", "+245" },// 几内亚比绍
            { "GY", "+592" },// 圭亚那
            { "HT", "+509" },// 海地
            { "HN", "+504" },// 洪都拉斯
            { "HK", "+852" },// 中国香港
            { "HU", "+36" },// 匈牙利
            { "IS", "+354" },// 冰岛
            { "IN", "+91" },// 印度
            { "ID", "+62" },// 印尼
            { "IR", "+98" },// 伊朗
            { "IQ", "+964" },// 伊拉克
            { "IE", "+353" },// 爱尔兰
            { "IM", "+44" },// 马恩岛
            { "IL", "+972" },// 以色列
            { "IT", "+39" },// 意大利
            { "JM", "+1+876" },// 牙买加
            { "JP", "+81" },// 日本
            { "JE", "+44" },// 泽西岛
            { "JO", "+962" },// 约旦
            { "KZ", "+7" },// 哈萨克斯坦
            { "KE", "+254" },// 肯尼亚
            { "KI", "+686" },// 基利巴斯
            { "KW", "+965" },// 科威特
            { "KG", "+996" },// 吉尔吉斯坦
            { "LA", "+856" },// 老挝
            { "LV", "+371" },// 拉脱维亚
            { "LB", "+961" },// 黎巴嫩
            { "LS", "+266" },// 莱索托
            { "LR", "+231" },// 利比里亚
            { "LY", "+218" },// 利比亚
            { "LI", "+423" },// 列支敦士登
            { "LT", "+370" },// 立陶宛
            { "LU", "+352" },// 卢森堡
            { "MO", "+853" },// 中国澳门
            { "MK", "+389" },// 马其顿
            { "MG", "+261" },// 马达加斯加
            { "MW", "+265" },// 马拉威
            { "MY", "+60" },// 马来西亚
            { "MV", "+960" },// 马尔代夫
            { "ML", "+223" },// 马里
            { "MT", "+356" },// 马尔他
            { "MH", "+692" },// 马绍尔群岛
            { "MQ", "+596" },// 马提尼克
            { "MR", "+222" },// 毛利塔尼亚
            { "MU", "+230" },// 毛里求斯
            { "YT", "+262" },// 马约特
            { "MX", "+52" },// 墨西哥
            { "FM", "+691" },// 密克罗尼西亚
            { "MD", "+373" },// 摩尔多瓦
            { "MC", "+377" },// 摩纳哥
            { "MN", "+976" },// 蒙古
            { "ME", "+382" },// 黑山
            { "MS", "+1+664" },// 蒙特塞拉特
            { "MA", "+212" },// 摩洛哥
            { "MZ", "+258" },// 莫桑比克
            { "MM", "+95" },// 缅甸
            { "NA", "+264" },// 纳米比亚
            { "NR", "+674" },// 诺鲁
            { "NP", "+977" },// 尼泊尔
            { "NL", "+31" },// 荷兰
            { "AN", "+599" },// 荷属安得列斯
            { "NC", "+687" },// 新喀里多尼亚
            { "NZ", "+64" },// 新西兰
            { "NI", "+505" },// 尼加拉瓜
            { "NE", "+227" },// 尼日尔
            { "NG", "+234" },// 尼日利亚
            { "NU", "+683" },// 纽埃
            { "NF", "+672+3" },// 诺福克
            { "KP", "+850" },// 朝鲜
            { "MP", "+1-670" },// 北马里亚纳
            { "NO", "+47" },// 挪威
            { "OM", "+968" },// 阿曼 
            { "PK", "+92" },// 巴基斯坦
            { "PW", "+680" },// 帕劳
            { "PS", "+970" },// 巴勒斯坦
            { "PA", "+507" },// 巴拿马
            { "PG", "+675" },// 巴布亚新几内亚
            { "PY", "+595" },// 巴拉圭
            { "PE", "+51" },// 秘鲁
            { "PH", "+63" },// 菲律宾
            { "PL", "+48" },// 波兰 
            { "PT", "+351" },// 葡萄牙
            { "PR", "+1+787" },// 波多黎各
            { "QA", "+974" },// 卡塔尔
            { "RE", "+262" },// 留尼汪
            { "RO", "+40" },// 罗马尼亚
            { "RU", "+7" },// 俄罗斯
            { "RW", "+250" },// 卢旺达
            { "SH", "+290" },// 圣赫勒拿
            { "KN", "+1+869" },// 圣基茨和尼维斯
            { "LC", "+1+758" },// 圣卢西亚
            { "PM", "+508" },// 圣皮埃尔和密克隆
            { "VC", "+1+784" },// 圣文森特
            { "WS", "+685" },// 萨摩亚
            { "SM", "+378" },// 圣马力诺
            { "ST", "+239" },// 圣多美和普林西比
            { "SA", "+966" },// 沙特阿拉伯
            { "SN", "+221" },// 塞内加尔
            { "RS", "+381" },// 塞尔维亚共和国 
            { "SC", "+248" },// 塞舌尔
            { "SL", "+232" },// 塞拉利昂
            { "SG", "+65" },// 新加坡
            { "SK", "+421" },// 斯洛伐克
            { "SI", "+386" },// 斯洛文尼亚
            { "SB", "+677" },// 所罗门群岛
            { "SO", "+252" },// 索马里
            { "ZA", "+27" },// 南非
            { "KR", "+82" },// 韩国
            { "ES", "+34" },// 西班牙
            { "LK", "+94" },// 斯里兰卡
            { "SD", "+249" },// 苏丹
            { "SR", "+597" },// 苏里南
            { "SZ", "+268" },// 斯威士兰
            { "SE", "+46" },// 瑞典
            { "CH", "+41" },// 瑞士
            { "SY", "+963" },// 叙利亚
            { "TW", "+886" },// 中国台湾
            { "TJ", "+992" },// 塔吉克斯坦
            { "TZ", "+255" },// 坦桑尼亚
            { "TH", "+66" },// 泰国
            { "TL", "+670" },// 东帝汶
            { "TG", "+228" },// 多哥
            { "TK", "+690" },// 托克劳
            { "TO", "+676" },// 汤加
            { "TT", "+1+868" },// 特立尼达和多巴哥
            { "TN", "+216" },// 突尼斯
            { "TR", "+90" },// 土耳其
            { "TM", "+993" },// 土库曼斯坦
            { "TC", "+1+649" },// 特克斯和凯科斯群岛
            { "TV", "+688" },// 图瓦卢
            { "VI", "+1-340" },// 美属维尔京群岛
            { "UG", "+256" },// 乌干达
            { "UA", "+380" },// 乌克兰
            { "AE", "+971" },// 阿拉伯联合酋长国
            { "GB", "+44" },// 英国
            { "US", "+1" },// 美国
            { "UY", "+598" },// 乌拉圭
            { "UZ", "+998" },// 乌兹别克斯坦
            { "VU", "+678" },// 瓦努阿图
            { "VA", "+39+6" },// 梵蒂冈
            { "VE", "+58" },// 委内瑞拉
            { "VN", "+84" },// 越南
            { "WF", "+681" },// 瓦利斯和富图纳
            { "EH", "+212" },// 西撒哈拉
            { "YE", "+967" },// 也门
            { "ZM", "+260" },// 赞比亚
            { "ZW", "+263" },// 津巴布韦
    };
    
    /**
     * Short list of major countries, kept apart from ITNL_CODE with its codes copied by hand, so a
     * change in one table does not reach the other.
     */
    private static final String[][] sMagor = {{"US", "+1"}, {"CA", "+1"}, {"JP", "+81"}, {"SA", "+966"}, {"CN", "+86"},
    	{"HK", "+852"}, {"GB", "+44"}, {"AU", "+61"}, {"DE", "+49"}, {"KR", "+82"}};
    
    /**
     * 国家代码键值对
     */
    private static final Hashtable ITNL_CODE_TABLE = new Hashtable();
    /**
     * Each element is a HashMap with "name" holding the two-letter ISO code (for example "CN") and
     * "code" holding the dialing string (for example "+86"). The key "name" does not hold a
     * country name.
     */
    private static final Vector<Object> sCountryCodeDatas = new Vector<Object>();
    private static final Vector<Object> sMagorCodeDatas = new Vector<Object>();

    static {
        // Hashtable keeps only the last value for a repeated key and throws on a null key or
        // value, so every ITNL_CODE row needs a unique, non-null pair. Keys are upper-case, and
        // getCountryNumber relies on that.
        for (int i = 0; i < ITNL_CODE.length; i++) {
            ITNL_CODE_TABLE.put(ITNL_CODE[i][0], ITNL_CODE[i][1]);
        }
        sCountryCodeDatas.removeAllElements();
        // One map per ITNL_CODE row, in table order, so list positions follow the ISO order of
        // ITNL_CODE and not the dialing code.
        for(int i = 0; i < ITNL_CODE.length; i++) {
            HashMap<String,String> map = new HashMap<String, String>();
            String name = ITNL_CODE[i][0];
            String code = ITNL_CODE[i][1];
            map.put("name", name);
            map.put("code", code);
            sCountryCodeDatas.addElement(map);
        }
        
    	sMagorCodeDatas.removeAllElements();
        // Same map layout as sCountryCodeDatas, so both lists can feed the same adapter code. The
        // 10 entries keep sMagor's order.
        for(int i = 0; i < sMagor.length; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            String name = sMagor[i][0];
            String code = sMagor[i][1];
            map.put("name", name);
            map.put("code", code);
            sMagorCodeDatas.addElement(map);
        }
    }

    /**
     * 通过国家代码获取国家编号
     * 若不存在 返回null
     */
    public static String getCountryNumber(String code) {
        // Input is upper-cased so lower-case ISO codes from the SIM ("us") still match the table
        // keys ("US" gives "+1"). A null code throws here. An empty or unknown code returns null.
        String CODE = code.toUpperCase(Locale.ROOT);
        String number = (String) ITNL_CODE_TABLE.get(CODE);
        return number;
    }
    
    /**
     * 获取国家
     */
    public static Vector<Object> getCountryNumberList(Context context) {
        // Returns the shared static vector and not a copy, so a caller that changes it changes the
        // list for every later caller.
        return sCountryCodeDatas;
    }
    
    /**
     * Also returns the shared static vector of the 10 major entries.
     */
    public static Vector<Object> getMajorCountryNumberList(Context context) {
    	return sMagorCodeDatas;
    }
    
    /**
     * 获取SIM卡运营商地区，取不到时使用系统区域设置的国家
     */
    public static String deviceCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives a lower-case ISO code, or an empty string when there is no SIM or
        // it is not ready.
        String code = telephonyManager.getSimCountryIso();
        // Locale country is normally upper-case and may itself be empty, so the result's case
        // varies. An empty result makes getCountryNumber return null.
        if (code == null || code.length() <= 0)
            code = context.getResources().getConfiguration().locale.getCountry();
        return code;
    }
}
