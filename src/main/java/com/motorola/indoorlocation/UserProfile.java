/*
 * Keeps a person's height in cm, weight in kg, gender and age. Defaults are chosen by gender at
 * construction, the setters enforce ranges, and getStride derives a step length from gender and
 * height.
 */
package com.motorola.indoorlocation;

public class UserProfile {
    private int _height;
    private int _weight;
    private int _gender;
    private int _age;
    public final static int MALE = 0;
    public final static int FEMALE = 1;
    
    private UserProfile() {
    }
    
    private void deFault() {
        // Any gender other than MALE is stored as FEMALE, so gender and defaults always match.
        if (_gender == MALE){
            _height = 168;
            _weight = 75;
        }
        else {
            _gender = FEMALE;
            _height = 157;
            _weight = 65;
        }
        _age = 40;
    }
    
    public UserProfile(int gender) {
        _gender = gender;
        deFault();
    }
    
    /* set height in cm*/
    public void setHeight(int height) {
        // Height is clamped to 60..300; weight and age below are clamped the same way.
        height = height>300?300:height;
        height = height<60?60:height;
        
        this._height = height;
    }

    /* set weight in kg*/
    public void setWeight(int weight) {
        weight = weight>450?450:weight;
        weight = weight<9?9:weight;
        
        this._weight = weight;
    }

    public void setGender(int gender) {
        gender = gender==0?gender:1;
        this._gender = gender;
    }
    
    public void setAge(int age) {
        age = age>120?120:age;
        age = age<0?0:age;
        this._age = age;
    }
    
    public int getHeight() {
        return _height;
    }
    
    public int getWeight() {
        return _weight;
    }
    
    public int getGender() {
        return _gender;
    }

    public int getAge() {
        return _age;
    }
    
    /**
     * Copies fields directly, so values are taken without the setters' clamping.
     */
    public void set(UserProfile up) {
        this._gender = up._gender;
        this._height = up._height;
        this._weight = up._weight;
        this._age = up._age;
    }
    
    protected double getStride() {
        double est_const;
        if (_gender == MALE)
            est_const = 0.415;
        else
            est_const = 0.413;
        
        // For a male at the default height of 168, 0.415 * 168 / 100 gives about 0.70.
        return est_const * _height/100.0;
    }
}
