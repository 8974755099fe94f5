/*
 * Fills in computed columns on each page of contract rows that the base list provider loads. These
 * columns are the latest interest rate and the comprehensive cost rate, and the end date and term
 * are blanked for open-ended or perpetual contracts. getData first checks which of these columns
 * the list shows and the row type holds. For the latest rate it then loads per-page lookup maps
 * once: reference-rate terms for floating contracts, override rates for fixed contracts, and
 * today's reference rates. It then walks the rows, and the per-row methods read those maps.
 * getLatestReferRateNum must run after getFloatRateAdjustIdMapByContractId, because it collects
 * reference numbers from that method's result.
 */
package kd.tmc.cfm.formplugin.contractbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.DecimalProp;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.ReferenceRateCalBean;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateSignEnum;
import kd.tmc.cfm.common.repository.RateAdjustBillRepository;
import kd.tmc.cfm.formplugin.helper.CfmFormHelper;
import kd.tmc.cfm.mservice.api.CompCostService;
import kd.tmc.cfm.mservice.compcost.CompCostServiceImpl;
import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ContractListDataProvider extends ListDataProvider {
	/**
	 * The logger is registered under ContractRateList, so this provider's messages appear under
	 * that class's log category.
	 */
	private static final Log logger = LogFactory.getLog(ContractRateList.class);

	/**
	 * getData dereferences this for any non-empty page, so an instance built with the no-argument
	 * constructor needs it assigned before use.
	 */
	public BillList billList;

	public ContractListDataProvider(BillList billList) {
		this.billList = billList;
	}

	public ContractListDataProvider() {
	}

	/**
	 * Returns the page exactly as the base provider loads it; getData starts from this result and
	 * then edits the rows in place.
	 */
	public DynamicObjectCollection getParentData(int start, int limit) {
		return super.getData(start, limit);
	}

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		// Start time for the elapsed-time log written just before returning.
		long t1 = System.currentTimeMillis();
		DynamicObjectCollection thisPageListDatas = getParentData(start, limit);
		// An empty page is returned untouched; this also keeps the get(0) call below from running
		// on an empty collection.
		if (EmptyUtil.isEmpty(thisPageListDatas)) {
			return thisPageListDatas;
		}

		String billFormId = billList.getBillFormId();
		// 获取界面的列集合
		List<ListField> listFieldsObj = this.getListFields();
		Set<String> listFields = listFieldsObj.stream().map(ListField::getFieldName).collect(Collectors.toSet());

		// The first row's type supplies the property set, which decides which fields the later
		// steps may read or write on every row of the page.
		DataEntityPropertyCollection properties = thisPageListDatas.get(0).getDynamicObjectType().getProperties();

		// 是否需要动态计算合同最新利率
		boolean isDynCalNewRateVal = listFields.contains("latestrate") && properties.containsKey("latestrate")
				&& properties.containsKey("loantype") && properties.containsKey("interesttype")
				&& properties.containsKey("contractstatus")
				&& CfmFormHelper.getListColumnVisible(billList, "latestrate");
		// 定息临期到期为展期变更利率或合同变更利率， id-定期最新利率
		Map<Long, BigDecimal> idFixedRateMap = null;
		// 浮息合同 id-参考利率信息
		Map<Long, ReferenceRateCalBean> floatRateAdjustIdMap = null;
		// 参考利率信息 参考利率编号，日期-最新参考利率
		Map<String, Map<Date, BigDecimal>> referRateDataMapTmp = null;
		// The maps stay null when the flag is false, which is safe because getLatestRate is only
		// called under the same flag; the float map is built first since getLatestReferRateNum
		// reads its reference numbers.
		if (isDynCalNewRateVal) {
			floatRateAdjustIdMap = getFloatRateAdjustIdMapByContractId(thisPageListDatas, properties);
			idFixedRateMap = getFixRateByExtendAndAdjust(thisPageListDatas);
			referRateDataMapTmp = getLatestReferRateNum(floatRateAdjustIdMap);
		}

		// 是否需要计算含费用利率
		Map<Long, BigDecimal> rateMap = null;
		boolean isDynCalCostrateVal = listFields.contains("compcostrate")
				&& CfmFormHelper.getListColumnVisible(billList, "compcostrate");
		if (isDynCalCostrateVal) {
			// Adds the compcostrate property to the row type when it is missing, so the per-row
			// set of that field further down has a property to write to.
			if (!properties.containsKey("compcostrate")) {
				// 动态加一列（表单有设置列才会动态加）用于计算综合费用利率
				addDynamicProp(thisPageListDatas);
			}

			// The ids come from every row on the page, including bond-contract rows, so all of
			// them receive a cost rate.
			List<Object> ids = thisPageListDatas.stream().map(v -> v.get("id")).collect(Collectors.toList());
			CompCostService compCostService = new CompCostServiceImpl();
			List<CompCostBean> costBeans = compCostService.calcCompCostForContract(ids);
			List<CompCostRateBean> rateBeans = compCostService.calCompCostRateForContract(costBeans);
			// Collectors.toMap without a merge function throws if two rate beans share a bill id;
			// a row with no bean gets null written into compcostrate.
			rateMap = rateBeans.stream()
					.collect(Collectors.toMap(CompCostRateBean::getBillId, CompCostRateBean::getRateAmt));
		}

		// On the bond-contract entity, the latest-rate and no-fixed-term steps are skipped and
		// only the perpetual-bond handling runs.
		boolean isLoanContractBond = "cfm_loancontract_bo".equals(this.getEntityType().getName());

		for (DynamicObject v : thisPageListDatas) {
			if (!isLoanContractBond) {
				/** 动态计算最新利率 */
				if (isDynCalNewRateVal) {
					// A failure on one row is logged with its bill number and leaves that row's
					// loaded latestrate as it was; the remaining rows are still processed.
					try {
						BigDecimal latestRate = getLatestRate(v, properties, idFixedRateMap, referRateDataMapTmp,
								floatRateAdjustIdMap);
						// A null result keeps the value the row was loaded with instead of
						// clearing it.
						if (null != latestRate) {
							v.set("latestrate", latestRate);
						}
					} catch (Exception e) {
						logger.error(ResManager.loadKDString("合同编码“%s”的最新利率赋值报错。", "ContractListDataProvider_01",
								"tmc-cfm-formplugin",
								new Object[]{v.get("billno")}), e);
					}
				}
				// 不定期，到期日设置为空
				setNoFixedTerm(v, properties, billFormId);
			}

			/** 永续债 */
			if (isLoanContractBond) {
				perpetualBond(v, properties);
			}

			if (isDynCalCostrateVal) {
				v.set("compcostrate",rateMap.get(v.getLong("id")));
			}
		}

		long t2 = System.currentTimeMillis();
		logger.info("页面动态计算用时： {} ms", t2 - t1);
		return thisPageListDatas;
	}

	/**
	 * Adds a decimal property named compcostrate, whose display name is the same text, to the type
	 * shared by the given rows, so each row can hold a value for it.
	 */
	public void addDynamicProp(DynamicObjectCollection rows) {
		DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
		// 动态加字段用于计算综合费用利率
		DecimalProp addProp = new DecimalProp();
		addProp.setName("compcostrate");
		addProp.setDisplayName(new LocaleString("compcostrate"));
		properties.add(addProp);
	}

	/**
	 * For rows flagged isnofixedterm, clears enddate and sets term to a single space so the cell
	 * shows blank; lease-contract and bond-contract forms are left alone, and each field is
	 * touched only if the type has it.
	 */
	public void setNoFixedTerm(DynamicObject v, DataEntityPropertyCollection properties, String billFormId) {
		// 融资租赁合同和债券合同不处理“无固定期限”字段显示
		if (!billFormId.equals("fl_leasecontractbill") && !billFormId.equals("cfm_loancontract_bo")
				&& properties.containsKey("isnofixedterm")
				&& v.getBoolean("isnofixedterm")) {
			if (properties.containsKey("enddate")) {
				v.set("enddate", null);
			}

			if (properties.containsKey("term")) {
				// 不赋值，界面显示空白
				v.set("term", " ");
			}
		}
	}

	/**
	 * Settled contracts and bond loans yield null. Fixed-rate contracts take the override from
	 * idFixedRateMap when the row has a renewal expiry date and the map holds a value; otherwise
	 * they take startinterestrate. Floating contracts use the reference rate plus the signed float
	 * point divided by 100. For example, reference 3.45, float point 50 and a subtract sign give
	 * 3.45 − 0.5 = 2.95.
	 */
	public BigDecimal getLatestRate(DynamicObject v, DataEntityPropertyCollection properties,
									Map<Long, BigDecimal> idFixedRateMap,
									Map<String, Map<Date, BigDecimal>> referRateMapTmp,
									Map<Long, ReferenceRateCalBean> floatRateAdjustIdMap) {

		/* 债券贷款/已结清的不动态计算 */
		if (ContractStatusEnum.isDone(v.getString("contractstatus")) || LoanTypeEnum.isBond(v.getString("loantype"))) {
			return null;

		} else if (!InterestTypeEnum.isFloat(v.getString("interesttype"))) {
			/** 定息，临期到期不为空，且展期变更或合同变更时 */
			if (v.containsProperty("renewalexpiredate")
					&& EmptyUtil.isNoEmpty(v.getDate("renewalexpiredate"))
					&& EmptyUtil.isNoEmpty(idFixedRateMap)
					&& EmptyUtil.isNoEmpty(idFixedRateMap.get(v.getLong("id")))) {

				return idFixedRateMap.get(v.getLong("id"));
			}
			/** 其余定息合同直接取起息利率 */
			return v.getBigDecimal("startinterestrate");

		} else if (properties.containsKey("referencerate")
				&& properties.containsKey("ratesign") && properties.containsKey("ratefloatpoint")
				&& !EmptyUtil.isEmpty(floatRateAdjustIdMap)) {

			// A floating contract with no entry here, such as one skipped because the page lacks
			// the reference fields, gets null.
			ReferenceRateCalBean referenceRateInfo = floatRateAdjustIdMap.get(v.getLong("id"));
			if (EmptyUtil.isEmpty(referenceRateInfo)) {
				return null;
			}

			/** 利率集合为空, 则跳过 */
			if (EmptyUtil.isEmpty(referRateMapTmp)) {
				return null;
			}

			Map<Date, BigDecimal> refermap = referRateMapTmp.get(referenceRateInfo.getReferenceRateNum());
			// Takes the first value of that reference number's date map, which was fetched for
			// today only; an unknown number or an empty map falls back to zero before the
			// emptiness check below.
			BigDecimal rate = refermap != null ?
					refermap.values().stream().findFirst().orElse(BigDecimal.ZERO) : BigDecimal.ZERO;

			if (EmptyUtil.isEmpty(rate)) {
				return null;
			}

			// Inside this branch both ratefloatpoint and ratesign are already known to exist, so
			// the bean's values are always used here and the fallbacks are not reached.
			BigDecimal rateFloatPoint = properties.containsKey("ratefloatpoint") ?
					referenceRateInfo.getRateFloatPoint() : BigDecimal.ZERO;
			String rateSign =
					properties.containsKey("ratesign") ? referenceRateInfo.getRateSign() : RateSignEnum.ADD.getValue();
			BigDecimal rateFloat = BigDecimal.ZERO;
			if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
				// 利率加减点符号参数化
				rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 20, RoundingMode.HALF_UP);
				if (RateSignEnum.isSubtract(rateSign)) {
					rateFloat = rateFloat.negate();
				}
			}

			/** 浮息最新利率 = 参考利率 + 浮动点 */
			return rate.add(rateFloat);
		}
		// Reached by floating contracts when the page lacks referencerate, ratesign or
		// ratefloatpoint, or when the floating-rate map is empty.
		return null;
	}

	/**
	 * Clears term and enddate only when the row's finproduct exists and has perpetualbond set to
	 * true; it returns early when the property, the value or the flag field is missing.
	 */
	public void perpetualBond(DynamicObject v, DataEntityPropertyCollection properties) {
		if (!properties.containsKey("finproduct")) {
			return;
		}
		DynamicObject financingType = v.getDynamicObject("finproduct");
		if (EmptyUtil.isEmpty(financingType)) {
			return;
		}

		DataEntityPropertyCollection financingTypeProperties = financingType.getDynamicObjectType().getProperties();
		if (financingTypeProperties.containsKey("perpetualbond")) {
			// 非永续债，不处理
			boolean isPerpetual = financingType.getBoolean("perpetualbond");
			if (!isPerpetual) {
				return;
			}

			if (properties.containsKey("term")) {
				v.set("term", null);
			}
			if (properties.containsKey("enddate")) {
				v.set("enddate", null);
			}
		}
	}

	/**
	 * 定期到期日，非循环定期，展期变更利率时更新为展期变更利率。
	 *
	 * @param thisPageListDatas 页面集合
	 * @return 当页定息合同id-利率信息
	 */
	public Map<Long, BigDecimal> getFixRateByExtendAndAdjust(DynamicObjectCollection thisPageListDatas) {
		Map<Long, BigDecimal> idRateMap = new HashMap<>();
		// Only fixed-rate contracts that are not settled are looked up; without any, both queries
		// are skipped and the map is empty.
		Object[] contractIds = thisPageListDatas.stream()
				.filter(o -> !InterestTypeEnum.isFloat(o.getString("interesttype")))
				.filter(o -> !ContractStatusEnum.isDone(o.getString("contractstatus")))
				.map(o -> o.getLong("id")).toArray();
		if (EmptyUtil.isEmpty(contractIds)) {
			return idRateMap;
		}
		// 页面定期合同的展期变更 sourcebillid-计算利率
		QFilter extentBillFilter = new QFilter("sourcebillid", "in", contractIds)
				.and("prevrenewalexpiredate", "<=", DateUtils.getCurrentDate())
				.and("isadjustinterestrate", "=", Boolean.TRUE);
		// Extension bills for these contracts whose previous expiry date is on or before today and
		// which adjust the interest rate.
		DynamicObjectCollection extendBillDatas =
				QueryServiceHelper.query("cfm_contractextendbill",
						"id,sourcebillid,prevrenewalexpiredate,renewalinterestrate", extentBillFilter.toArray());
		// When a contract has several extension bills, the one with the later
		// prevrenewalexpiredate is kept; on a tie the first one met is kept.
		Map<Long, DynamicObject> extendBillMap = extendBillDatas.stream()
				.collect(Collectors.toMap(o -> o.getLong("sourcebillid"), Function.identity(),
						// 源单相同的情况下，取“原到期日”最近的
						(a, b) -> a.getDate("prevrenewalexpiredate").compareTo(b.getDate("prevrenewalexpiredate")) >= 0 ?
								a : b));

		// 生效日期今天之前的 生效日期，动态赋值-时间最近的
		QFilter rateAdjustFilter = new QFilter("loancontractbill", "in", contractIds)
				.and("adjusteffectdate", "<=", DateUtils.getCurrentDate())
				.and("adjustele", "=", AdjustEleEnum.ADJUSTCONTRACT.getValue());
		// Rate-adjustment bills of the contract-adjustment kind that are effective on or before
		// today; the merge below keeps the latest effective date per contract.
		DynamicObjectCollection rateAdjustDatas =
				QueryServiceHelper.query("cfm_rateadjustbill",
						"id,loancontractbill,adjusteffectdate,afterinterestrate", rateAdjustFilter.toArray());
		Map<Long, DynamicObject> rateAdjustMap = rateAdjustDatas.stream()
				.collect(Collectors.toMap(o -> o.getLong("loancontractbill"), Function.identity(),
						// 源单相同的情况下，时间最近
						(a, b) -> a.getDate("adjusteffectdate").compareTo(b.getDate("adjusteffectdate")) >= 0 ? a : b));

		/** 两个都存在，且定期合同原到期日 <最后一次合同变更生效日时，取合同变更利率，否则取展期变更利率；
		 *   只存在合同变更时，取合同变更利率
		 */
		extendBillMap.forEach((k, v) -> {

			// 展期变更是否有利率
			boolean hasRenewalinterestrate = EmptyUtil.isNoEmpty(v) && EmptyUtil.isNoEmpty(v.getBigDecimal("renewalinterestrate"));
			// 合同变更是否有利率
			boolean hasAfterinterestrate = EmptyUtil.isNoEmpty(rateAdjustMap.get(k))
					&& EmptyUtil.isNoEmpty(rateAdjustMap.get(k).getBigDecimal("afterinterestrate"));

			// When both bills carry a rate, the adjustment rate wins if the old expiry date is
			// strictly before the adjustment's effective date, and the renewal rate wins
			// otherwise. Otherwise the renewal rate is stored even if it is null, and
			// getLatestRate then falls back to startinterestrate.
			idRateMap.put(
					k,
					hasRenewalinterestrate && hasAfterinterestrate ?
							(v.getDate("prevrenewalexpiredate").before(rateAdjustMap.get(k).getDate("adjusteffectdate")) ?
									rateAdjustMap.get(k).getBigDecimal("afterinterestrate")
									: v.getBigDecimal("renewalinterestrate"))
					:
					// 展期变更利率
					v.getBigDecimal("renewalinterestrate"));

			// 从合同变更利率集合中移除
			rateAdjustMap.remove(k);
		});

		// 赋值为，合同变更的利率
		rateAdjustMap.forEach((k, v) -> {
			// Contracts that have only an adjustment bill get its rate, and only when that rate is
			// present.
			if (EmptyUtil.isNoEmpty(v.getBigDecimal("afterinterestrate"))) {
				idRateMap.put(k, v.getBigDecimal("afterinterestrate"));
			}
		});

		return idRateMap;
	}

	/**
	 * 获取最新参考利率
	 *
	 * @param floatRateAdjustIdMap 合同ID-浮息利率变更
	 * @return 参考利率编号，日期-最新参考利率
	 */
	public Map<String, Map<Date, BigDecimal>> getLatestReferRateNum(Map<Long, ReferenceRateCalBean> floatRateAdjustIdMap) {

		// 收集参考收益编号
		Set<String> referNumSet = new HashSet<>();
		// Collects the distinct reference numbers of all open floating contracts on the page.
		floatRateAdjustIdMap.forEach((k, v) -> referNumSet.add(v.getReferenceRateNum()));

		// 找每个参考收益到最新的收益率
		Date now = DateUtils.getCurrentDate();
		// 获取参考利率每日的利率
		Map<String, Map<Date, BigDecimal>> referRateMap = new HashMap<>();
		if (EmptyUtil.isNoEmpty(referNumSet)) {
			// A single batch call for today as both start and end date; it returns, for each
			// reference number, a map from date to rate, and the call is skipped when there are no
			// numbers.
			referRateMap = MarketDataHelper.batchReferRate(referNumSet, now, now);
		}
		return referRateMap;
	}

	/**
	 * 浮息合同根据合同及利率调整单获取最新的参考利率信息。
	 *
	 * @param thisPageListDatas 页面集合
	 * @param properties        页面合同字段
	 * @return 合同id-最新的参考利率信息
	 */
	public Map<Long, ReferenceRateCalBean> getFloatRateAdjustIdMapByContractId(DynamicObjectCollection thisPageListDatas
			, DataEntityPropertyCollection properties) {
		// The result stays empty when the page lacks any of the three reference fields or has no
		// open floating contracts, and getLatestRate then returns null for floating rows.
		Map<Long, ReferenceRateCalBean> result = new HashMap<>(16);

		// 页面参与计算字段是否满足
		if (!properties.containsKey("referencerate") || !properties.containsKey("ratesign")
				|| !properties.containsKey("ratefloatpoint")) {
			return result;
		}
		// 所有未结清的浮息合同
		List<DynamicObject> floatNoDoneContracts = thisPageListDatas.stream()
				.filter(o1 -> InterestTypeEnum.isFloat(o1.getString("interesttype")))
				.filter(o1 -> !ContractStatusEnum.isDone(o1.getString("contractstatus"))).collect(Collectors.toList());

		// 查找各个合同的最近的一条利率调整单
		Object[] contractIds = floatNoDoneContracts.stream().map(o1 -> o1.getLong("id")).toArray();
		if (EmptyUtil.isEmpty(contractIds)) {
			return result;
		}
		QFilter adjustEffectDateFilter = new QFilter("loancontractbill", "in", contractIds)
				.and("adjustele", "=", AdjustEleEnum.ADJUSTCONTRACT.getValue())
				.and("adjusteffectdate", "<=", DateUtils.getCurrentDate());
		// The query already sorts by effective date descending, but the maxBy merge below picks
		// the latest bill per contract whatever the order.
		DynamicObjectCollection rateAdjustBillDOs = RateAdjustBillRepository.queryByFilter(adjustEffectDateFilter
				, "loancontractbill.id,adjusteffectdate,afterrefrate.number,afterratesign,afterratefloatpoint" +
						",afterrateadjustkey,afterrateadjustval"
				, "adjusteffectdate desc");
		// Stays null when no adjustment bill applies, and each contract then keeps its own
		// reference terms.
		Map<Long, DynamicObject> idAdjustMap = null;
		if (EmptyUtil.isNoEmpty(rateAdjustBillDOs)) {
			// 合同对应的利率变更信息 (id - 最晚一条利率变更单)
			idAdjustMap = rateAdjustBillDOs.stream()
					.collect(Collectors.toMap(o1 -> o1.getLong("loancontractbill.id"), Function.identity(),
							// 源单相同的情况下，时间最近
							BinaryOperator.maxBy(Comparator.comparing(o1 -> o1.getDate("adjusteffectdate")))));
		}

		// The same current date is stamped on every bean built in this call.
		Date currentDate = DateUtils.getCurrentDate();
		// 设置最近的参考利率条件
		for (DynamicObject contractBill : floatNoDoneContracts) {

			DynamicObject referenceRateDO = contractBill.getDynamicObject("referencerate");
			// A contract without a reference rate gets a null number; getLatestRate then finds no
			// rate for it.
			String referenceRateNum = EmptyUtil.isNoEmpty(referenceRateDO) ? referenceRateDO.getString("number") : null;
			String rateSign = contractBill.getString("ratesign");
			BigDecimal rateFloatPoint = contractBill.getBigDecimal("ratefloatpoint");

			// 是否存在变更利率，如存在变更则替换查询条件为变更后条件
			if (idAdjustMap != null) {
				// The latest adjustment bill replaces all three terms together (reference number,
				// sign and float point), even where its values are empty.
				DynamicObject rateAdjustBillDO = idAdjustMap.get(contractBill.getLong("id"));
				if (EmptyUtil.isNoEmpty(rateAdjustBillDO)) {
					referenceRateNum = rateAdjustBillDO.getString("afterrefrate.number");
					rateSign = rateAdjustBillDO.getString("afterratesign");
					rateFloatPoint = rateAdjustBillDO.getBigDecimal("afterratefloatpoint");
				}
			}

			// One bean per open floating contract, keyed by contract id for getLatestRate.
			ReferenceRateCalBean referenceRateCalBean = new ReferenceRateCalBean(referenceRateNum, rateSign,
					rateFloatPoint, currentDate);
			result.put(contractBill.getLong("id"), referenceRateCalBean);
		}
		return result;
	}
}
