/*
 * KeySpec holding a dimension, two short matrices and a short vector. The getters return the
 * arrays that were passed in, not copies, so callers share them.
 */
package app.crypto.keys;

import java.security.spec.KeySpec;

public class EncodedKeySpec implements KeySpec {
   private short[][] firstMatrix;
   private short[] vector;
   private short[][] secondMatrix;
   private int dimension;

   /**
    * The parameters come as dimension, first matrix, second matrix, vector, which is not the field
    * order. Nothing checks the array sizes against the dimension.
    */
   public EncodedKeySpec(int dimension, short[][] firstMatrix, short[][] secondMatrix, short[] vector) {
      this.dimension = dimension;
      this.firstMatrix = firstMatrix;
      this.secondMatrix = secondMatrix;
      this.vector = vector;
   }

   public short[][] getFirstMatrix() {
      return this.firstMatrix;
   }

   public short[] getVector() {
      return this.vector;
   }

   public short[][] getSecondMatrix() {
      return this.secondMatrix;
   }

   public int getDimension() {
      return this.dimension;
   }
}
