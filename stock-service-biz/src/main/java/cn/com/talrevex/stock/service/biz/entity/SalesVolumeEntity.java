/*
 * Plain bean for a sales figure tied to a relation type and relation id, with an integer id. Every
 * field is a nullable wrapper, and the class holds no logic.
 */
package cn.com.talrevex.stock.service.biz.entity;

/**
 * 当天销量
 */
public class SalesVolumeEntity {

	private Integer id;

	private Integer relationType;

	private String relationId;

	private Long sales;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getRelationType() {
		return relationType;
	}

	public void setRelationType(Integer relationType) {
		this.relationType = relationType;
	}

	public String getRelationId() {
		return relationId;
	}

	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}

	public Long getSales() {
		return sales;
	}

	public void setSales(Long sales) {
		this.sales = sales;
	}
}
