/*
 * The product cards of the wealth-product supermarket: each bank category type code has its own
 * card entity, which holds that bank's limits for the product.
 */
package kd.tmc.cim.common.enums;

public enum SupermarketCardEnum {
    ICBC("ICBC", "cim_market_icbc"), CMB("CMB", "cim_market_cmb"), ABC("ABC", "cim_market_abc");

    private final String typeCode;
    private final String cardEntity;

    SupermarketCardEnum(String typeCode, String cardEntity) {
        this.typeCode = typeCode;
        this.cardEntity = cardEntity;
    }

    /** The card entity of a bank category's type code, or null for a code with no card. */
    public static String getCardEntity(String typeCode) {
        for (SupermarketCardEnum card : values()) {
            if (card.typeCode.equals(typeCode)) {
                return card.cardEntity;
            }
        }
        return null;
    }
}
