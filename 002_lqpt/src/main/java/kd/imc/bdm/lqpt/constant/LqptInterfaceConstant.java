/*
 * Collects the string codes sent to the electronic invoice service platform: six-digit ability
 * codes first, then upper-case service codes grouped by business area. Request classes pair one
 * ability code with one service code in their LqAbilityAnnotation, for example ABILITY_KAIPIAO
 * with INTERFACE_QDFPSC for the invoice upload requests. Every constant is implicitly public,
 * static and final because it is an interface field, so it can be used as an annotation value. The
 * last constant is not a service code but the name of a list field in a query response.
 */
package kd.imc.bdm.lqpt.constant;

/**
 * 电子发票服务平台接口编码常量
 *
 */
public interface LqptInterfaceConstant {

    // 能力代码
    String ABILITY_KAIPIAO                          = "202007";//开票能力
    /**
     * The estate-lease and freight upload requests use their own ability codes, this one and the
     * next. The other upload requests shown use ABILITY_KAIPIAO.
     */
    String ABILITY_KAIPIAO_ESTATE_LEASE             = "202038";//不动产租赁
    String ABILITY_KAIPIAO_FREIGHT           = "202026";//运输服务
    String ABILITY_TUISHUI_GOUXUAN                  = "203064";//税款勾选
    String ABILITY_DIKOU_GOUXUAN                    = "203065";//抵扣勾选
    String ABILITY_GUIJI                            = "203067";//企业电子发票票夹固定数据查询
    String ABILITY_RUZHANG                          = "203057";//税款预计入账日
    String ABILITY_CHECK                            = "203059";//增值税电子专用发票查验

    //接口代码
    String INTERFACE_CXQDFPSCJG                     = "CXQDFPSCJG";//查询清单发票上传结果
    String INTERFACE_CXNSRJBXX                      = "CXNSRJBXX";//查询有权机关核定的企业纳税人建档信息
    String INTERFACE_CXQDHZQRDMX                    = "CXQDHZQRDMX";//查询清单（含运输）
    String INTERFACE_CXKYSL                         = "CXKYSL";//查询可用授量
    String INTERFACE_TZSXEDYXQ                      = "TZSXEDYXQ";//调整额度有效期
    String INTERFACE_QDHZQRDSQ                      = "QDHZQRDSQ";//清单汇总确认单申请
    String INTERFACE_CXSXED                         = "CXSXED";//查询授信额度
    String INTERFACE_XZTHSXED                       = "XZTHSXED";//下载授信额度退回
    String INTERFACE_CXNSRFXXX                      = "CXNSRFXXX";//查询企业风险信息
    String INTERFACE_CXSSFLBM                       = "CXSSFLBM";//查询商品税收分类编码
    /**
     * This is the service code for all five upload request classes shown. The build, estate-sale
     * and oil variants also share ABILITY_KAIPIAO, so only their class and fields differ.
     */
    String INTERFACE_QDFPSC                         = "QDFPSC";//清单发票上传
    String INTERFACE_QDHZQRDQR                      = "QDHZQRDQR";//清单汇总确认单确认
    String INTERFACE_CXQDHZQRDLB                    = "CXQDHZQRDLB";//查询清单汇总确认单列表（含运输）
    String INTERFACE_QDFPPLFM                       = "QDFPPLFM";//清单发票批量反冒
    String INTERFACE_LYFPHM                         = "LYFPHM";//领用发票号码

    /** 进项下载反馈接口 */
    String INVOICE_DOWNLOAD                         = "PLFPXZSQ";  // 批量发票下载申请
    /**
     * Each feedback code here is its matching apply code with FK appended, so the two codes of a
     * download apply/feedback pair must change together.
     */
    String INVOICE_FEEDBACK                         = "PLFPXZSQFK";// 批量发票下载申请反馈
    String INVOICE_INCREMENT_QUERY                  = "CXZLXZFPXX";// 查询已下载增量发票信息
    String INVOICE_RISK_QUERY                       = "FPTSTXXXCX";// 发票特殊事项信息查询
    String INVOICE_STATUS_QUERY                     = "FPZTXXCX";  // 发票状态信息查询
    String INVOICE_XML_DOWNLOAD                     = "FPWJSQXZ";  // 发票文件下载请求（XML）
    String INVOICE_XML_FEEDBACK                     = "FPWJSQJGFK";// 发票文件下载请求结果反馈(xml)
    String EXPORT_DOMESTIC_QUERY                    = "PLCKZNXFPXXCX";          // 批量出口转内销发票信息查询
    String EXPORT_DOMESTIC_CUSTOM_QUERY             = "PLCKZNXHGJKSXXCX";       // 批量出口转内销海关缴款书信息查询

    /** 海关缴款书下载反馈接口 */
    String VAT_WITHHOLD_DOWNLOAD                    = "PLZZSDKDJWSPZXZSQ";      // 批量增值税待扣税凭证（无纸化）下载申请
    String VAT_WITHHOLD_FEEDBACK                    = "PLZZSDKDJWSPZXZSQFK";    // 批量增值税待扣税凭证（无纸化）下载申请反馈
    String VAT_WITHHOLD_QUERY                       = "CXZLXZZZSDKDJWSPZXX";    // 查询增量下载增值税待扣缴无纸化凭证信息
    String EXCISE_WITHHOLD_DOWNLOAD                 = "PLXFSDKDJWSPZXZSQ";      // 批量消费税待扣税凭证（无纸化）下载申请
    String EXCISE_WITHHOLD_FEEDBACK                 = "PLXFSDKDJWSPZXZSQFK";    // 批量消费税待扣税凭证（无纸化）下载申请反馈
    String EXCISE_WITHHOLD_QUERY                    = "CXZLXZXFSDKDJWSPZXX";    // 查询增量下载消费税待扣缴无纸化凭证信息
    String CUSTOM_DOWNLOAD                          = "PLHGJKSXZSQ";             // 批量海关缴款书下载申请
    String CUSTOM_FEEDBACK                          = "PLHGJKSXZSQFK";          // 批量海关缴款书下载申请反馈
    String CUSTOM_INCREMENT_QUERY                   = "CXZLXZHGJKSXX";          // 查询增量下载海关缴款书信息

    /** 税期状态查询接口 */
    String TAX_PERIOD_STATUS                        = "HQDQSKSSQYDQSKSSQTJZT";  // 获取当前税款属期与当前税款属期统计状态

    /** 抵扣勾选client接口 */
    String DEDUCT_INVOICE                           = "PLFPDKGX";               // 发票手工业务-签收勾选抵扣
    /**
     * Each query code fetches the outcome of the submit code just above it, pairing the invoice
     * and customs-payment-book deduction requests.
     */
    String DEDUCT_INVOICE_QUERY                     = "CXFPDKGXCLJG";           // 发票手工业务-查询发票勾选处理结果
    String DEDUCT_CUSTOM                            = "PLHGJKSDKGX";            // 海关缴款书手工业务-签收勾选抵扣
    String DEDUCT_CUSTOM_QUERY                      = "CXHGJKSDKGXCLJG";        // 海关缴款书手工业务-查询缴款书勾选处理结果
    String APPLY_DEDUCT_STATISTICS                  = "SQCXDKTJ";               // 申请重新抵扣统计
    String QUERY_DEDUCT_STATISTICS                  = "CXTJCLJG";               // 查询重新抵扣统计处理结果
    String APPLY_CONFIRM_STATISTICS                 = "SQQRDKTJ";               // 申请确认抵扣统计
    String QUERY_CONFIRM_STATISTICS                 = "CXQRTJCLJG";             // 查询确认抵扣统计处理结果

    /** 统计申请结果接口 */
    String TAX_PERIOD_DEDUCT_RESULT                 = "HQDQSKSSQFPDKGXCLJG";    // 获取当前税款属期发票应抵扣结果
    String TAX_PERIOD_CUSTOM_RESULT                 = "HQDQSKSSQHGJKSDKGXCLJG"; // 获取当前税款属期海关缴款书应抵扣结果

    /** 以前年度发票下载反馈接口 */
    String UNDEDUCT_INIT_DOWN                       = "WGXSJCSHQDXZSQDKGX";     // 未勾选税期初审核前的信息下载申请（抵扣勾选）
    /**
     * Unlike the pairs above, FK comes before the DKGX ending instead of being appended to
     * UNDEDUCT_INIT_DOWN.
     */
    String UNDEDUCT_INIT_FEEDBACK                   = "WGXSJCSHQDXZSQFKDKGX";   // 未勾选税期初审核前的信息下载申请反馈（抵扣勾选）

    // 查询清单汇总确认单接口返回字段
    String CXQDHZQRDLB_FIELD                        = "hzqrxxList";
}
