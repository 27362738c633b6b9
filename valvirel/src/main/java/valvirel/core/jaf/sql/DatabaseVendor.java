package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

/**
 * The database vendors whose SQL the agent can lex. A sql rule names one by its parameter (or
 * "any", which is none of them: the vendor of each connection is then detected from the product
 * name its driver reports).
 */
@Inaccessible
public enum DatabaseVendor {
    MYSQL("mysql", "MySQL", "MariaDB"),
    POSTGRESQL("postgresql", "PostgreSQL"),
    ORACLE("oracle", "Oracle"),
    SQLSERVER("sqlserver", "Microsoft SQL Server"),
    H2("h2", "H2");

    private final String parameter;
    private final String[] productNames;

    DatabaseVendor(String parameter, String... productNames) {
        this.parameter = parameter;
        this.productNames = productNames;
    }

    /**
     * @param ruleVendorName the vendor name of a sql rule, in any case
     * @return the vendor, or null for "any" and unknown names
     */
    public static DatabaseVendor fromParameter(String ruleVendorName) {
        for (DatabaseVendor vendor : values()) {
            if (vendor.parameter.equalsIgnoreCase(ruleVendorName)) {
                return vendor;
            }
        }
        return null;
    }

    /**
     * @param productName what DatabaseMetaData.getDatabaseProductName returns
     * @return the vendor, or null when the product is not supported
     */
    public static DatabaseVendor fromProductName(String productName) {
        for (DatabaseVendor vendor : values()) {
            for (String name : vendor.productNames) {
                if (name.equalsIgnoreCase(productName)) {
                    return vendor;
                }
            }
        }
        return null;
    }

    /**
     * The name rules give the vendor by, also the CEF databaseVendor value.
     */
    @Override
    public String toString() {
        return parameter;
    }
}
