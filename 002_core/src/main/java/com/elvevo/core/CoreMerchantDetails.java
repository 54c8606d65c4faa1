package com.elvevo.core;

/**
 * The merchant's name, address and phone, from the terminal settings.
 */
public class CoreMerchantDetails {

    private final String name;
    private final String city;
    private final String address1;
    private final String address2;
    private final String address3;
    private final String country;
    private final String phone;

    /**
     * @param name     merchant name
     * @param city     city
     * @param address1 first address line
     * @param address2 second address line
     * @param address3 third address line
     * @param country  country
     * @param phone    phone number
     */
    public CoreMerchantDetails(String name, String city, String address1, String address2, String address3, String country,
            String phone) {
        this.name = name;
        this.city = city;
        this.address1 = address1;
        this.address2 = address2;
        this.address3 = address3;
        this.country = country;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }
}
